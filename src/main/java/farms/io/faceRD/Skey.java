/*
 * Jackson XML binding for an element whose ci attribute and text content are each held in a public
 * field.
 */
package farms.io.faceRD;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

public class Skey {


    @JacksonXmlProperty(isAttribute = true)
    public String ci;

    @JacksonXmlText
    public String value;

}
