/*
 * Asks an external face-capture RD service app for a capture and relays its reply to JavaScript. A
 * button tap builds a PidOptions XML request and sends it by implicit intent with request code
 * 456; if no app handles it, the user is sent to a store listing. onActivityResult parses the
 * reply and, for a fixed set of errCode values, shows errInfo in a dialog. Any other reply goes as
 * a raw string to faceRDModule.getResult through the current React context, which invokes the
 * JavaScript success callback and finishes this activity.
 */
package farms.io.faceRD;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.facebook.react.ReactActivity;
import com.facebook.react.bridge.ReactContext;

import farms.io.R;

import java.io.IOException;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class faceRDActivity extends ReactActivity {
    /**
     * The capture request is sent with this action; the handling app gets the request XML in the
     * "request" extra and returns its reply in the "response" extra.
     */
    static final String ACTION_RDCAPTURE = "in.gov.uidai.rdservice.face.CAPTURE";
    private static final String CAPTURE_INTENT_RESPONSE_DATA = "response";
    private static final String CAPTURE_INTENT_REQUEST = "request";
    static final int RDCAPTURE_REQUEST = 3;
    /**
     * These static settings are written as they stand into the request by createPidOptions, with
     * ENVIRONMENT_TAG becoming the env attribute.
     */
    private static String LANGUAGE = "en";
    private static boolean ENABLE_AUTO_CAPTURE = true;
    private static boolean resetImageScoreSheet = false;
    private static String ENVIRONMENT_TAG = "PP"; // PP: Pre-Production | PRODUCTION


    Button button;
    private boolean enableImageScoreSheet = false;/*This value should be true when image score sheet is required.*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facerd_activity);
        button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {


                    Intent intent = new Intent(ACTION_RDCAPTURE);
                    // The transaction id comes from the clock at second precision, so two taps
                    // within the same second send the same id.
                    String pidOptions = createPidOptions(generateFCSOTP(), "auth", "sgydIC09zzy6f8Lb3xaAqzKquKe9lFcNR9uTvYxFp+A=");

                    intent.putExtra(CAPTURE_INTENT_REQUEST, pidOptions);
                    // Request code 456 must match EXTERNAL_DEVICE_SERVICE_CODE in
                    // onActivityResult, or the reply is ignored there.
                    startActivityForResult(intent, 456);

                } catch (ActivityNotFoundException ex) {
                    // No app can handle the intent, handle the error
                    Log.e("IntentError", "No app can handle this intent: " + ex.getMessage());
                    Toast.makeText(getApplicationContext(), "Required service is not installed. Please install the RD service.", Toast.LENGTH_LONG).show();
                    // Opening the store listing lets the user install a handler and then tap the
                    // button again.
                    String url = "https://play.google.com/store/apps/details?id=in.gov.uidai.facerd";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);

                }
            }
        });

    }

    /**
     * Prefixes "FCS-OTP-" to the local date and time in yyyy-MM-dd'T'HH:mm:ss form, so the id
     * carries no time zone.
     */
    public String generateFCSOTP() {
        LocalDateTime dateTime = LocalDateTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
        String formattedDateTime = dateTime.format(formatter);
        return "FCS-OTP-" + formattedDateTime;
    }


    /**
     * Builds the request by plain concatenation with no escaping, so the three arguments must not
     * contain quotes or angle brackets. bioDataHash fills the wadh attribute, and every other Opts
     * attribute except pidVer stays empty.
     */
    private String createPidOptions(String transactionId, String purpose, String bioDataHash) {

        StringBuilder pidOptionXml = new StringBuilder();
        pidOptionXml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<PidOptions ver=\"1.0\" env=\"").append(ENVIRONMENT_TAG).append("\">\n")
                .append("   <Opts fCount=\"\" fType=\"\" iCount=\"\" iType=\"\" pCount=\"\" pType=\"\" format=\"\" pidVer=\"2.0\" timeout=\"\" otp=\"\" wadh=\"")
                .append(bioDataHash).append("\" posh=\"\" />\n")
                .append("   <CustOpts>\n")
                .append("      <Param name=\"txnId\" value=\"").append(transactionId).append("\"/>\n")
                .append("      <Param name=\"purpose\" value=\"").append(purpose).append("\"/>\n")
                .append("      <Param name=\"language\" value=\"").append(LANGUAGE).append("\"/>\n")
                .append("      <Param name=\"enableAutoCapture\" value=\"").append(ENABLE_AUTO_CAPTURE).append("\"/>\n")
                .append("      <Param name=\"enableImageScoreSheet\" value=\"").append(enableImageScoreSheet).append("\"/>\n")
                .append("      <Param name=\"resetImageScoreSheet\" value=\"").append(resetImageScoreSheet).append("\"/>\n")
                .append("   </CustOpts>\n")
                .append("</PidOptions>");

        return pidOptionXml.toString();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Local copy of the code used in onCreate; results with any other request code fall
        // through untouched.
        int EXTERNAL_DEVICE_SERVICE_CODE = 456;

        if (requestCode == EXTERNAL_DEVICE_SERVICE_CODE) {
            // On any other result code nothing is shown and nothing is forwarded.
            if (resultCode == RESULT_OK) {

                if (data != null) {
                    String pidData = data.getStringExtra(CAPTURE_INTENT_RESPONSE_DATA);

                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    // The response comes from another app, so entities and DTDs are not processed
                    factory.setExpandEntityReferences(false);
                    try {
                        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                        // Feature not supported by this parser
                    }
                    DocumentBuilder builder = null;
                    try {
                        builder = factory.newDocumentBuilder();
                        InputSource is = new InputSource(new StringReader(pidData));
                        // If parsing fails, the catch below only logs the error and nothing
                        // reaches JavaScript.
                        Document doc = builder.parse(is);


                        // Only the first Resp element is read; a reply without one shows nothing
                        // and forwards nothing.
                        NodeList nodes = doc.getElementsByTagName("Resp");
                        if (nodes.getLength() > 0) {
                            Element respElement = (Element) nodes.item(0);
                            // A Resp without an errCode attribute matches none of the listed
                            // codes, so it is forwarded.
                            String errCode = respElement.getAttribute("errCode");
                            String errInfo = respElement.getAttribute("errInfo");

                            // The codes are compared as exact strings against this list. Any value
                            // not in the list is forwarded, including the same number written with
                            // leading zeros.
                            if ("1004".equals(errCode) || "1002".equals(errCode) || "1003".equals(errCode) || "1005".equals(errCode) || "1006".equals(errCode) || "301".equals(errCode)
                                    || "700".equals(errCode) ||"738".equals(errCode)||"737".equals(errCode) ) {

                                // The dialog only dismisses itself. The user stays on this screen
                                // and can tap the button to capture again.
                                AlertDialog dialog = new AlertDialog.Builder(faceRDActivity.this).create();
                                dialog.setTitle("Return from RD");
                                dialog.setMessage(errInfo);
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();



                            } else {

                            // The whole XML reply, not the parsed values, is passed on. getResult
                            // acts only when open() has left a callback pending.
                            if (getReactInstanceManager() != null) {
                                ReactContext reactContext = getReactInstanceManager().getCurrentReactContext();
                                reactContext.getNativeModule(faceRDModule.class).getResult(faceRDActivity.this, requestCode, resultCode, pidData);
                            }
                        }}


                    } catch (ParserConfigurationException | SAXException | IOException e) {
                        // Only the message is logged: no dialog is shown and JavaScript gets no
                        // callback.
                        Log.d("Parsing error:", e.getMessage());
                    }
                }
            }
        }
    }
}
