/*
 * Jackson XML binding for an element whose type attribute and text content map to the two public
 * fields.
 */
package farms.io.faceRD;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

public class Data {

    @JacksonXmlProperty(isAttribute = true)
    public String type;

    @JacksonXmlText
    public String value;
}
