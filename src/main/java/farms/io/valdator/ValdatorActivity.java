package farms.io.valdator;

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

import farms.io.R;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Shows a capture button that starts an external RD service. It checks the PID XML that comes back
 * and passes it to ValdatorModule.
 */
public class ValdatorActivity extends ReactActivity {
    static final String ACTION_RDCAPTURE = "in.gov.uidai.rdservice.fp.CAPTURE";
    static final int RDCAPTURE_REQUEST = 2;
    Button button;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.valdator_activity);


        button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {

                    Intent intent = new Intent();
                    intent.setAction(ACTION_RDCAPTURE);
                    // The capture app reads this options XML exactly as given. Changing its
                    // attributes changes what that app is asked to capture.
                    intent.putExtra("PID_OPTIONS", "<PidOptions ver=\"1.0\"> <Opts fCount=\"1\" fType=\"2\" iCount=\"0\" iType=\"0\" pCount=\"0\" pType=\"0\" format=\"0\" pidVer=\"2.0\" timeout=\"20000\" env=\"P\" posh=\"UNKNOWN\" wadh=\"RZ+k4w9ySTzOibQdDHPzCFqrKScZ74b3EibKYy1WyGw=\" /> </PidOptions>");

                    // The result comes back to onActivityResult with request code
                    // RDCAPTURE_REQUEST (2).
                    startActivityForResult(intent, RDCAPTURE_REQUEST);
                } catch (ActivityNotFoundException e) {
                    // Thrown when no installed app handles ACTION_RDCAPTURE. The user is sent to
                    // the store listing instead.
                    Log.e("IntentError", "No app can handle this intent: " + e.getMessage());
                    Toast.makeText(getApplicationContext(), "Required service is not installed. Please install the RD service.", Toast.LENGTH_LONG).show();

                    // Redirect the user to download the app from Play Store
                    Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valdator.rdservice"));
                    startActivity(playStoreIntent);
                }

            }


        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RDCAPTURE_REQUEST results with RESULT_OK are processed; every other request or
        // result code does nothing here.
        if (requestCode == RDCAPTURE_REQUEST) {
            if (resultCode == RESULT_OK) {
                String data_RD = data.getStringExtra("PID_DATA");
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    // The PID data comes from another app; keep DTDs and external entities out
                    try {
                        // Not every parser supports this feature. If it is unsupported, the
                        // exception is swallowed and parsing continues with entity expansion still
                        // turned off below.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    } catch (ParserConfigurationException ignored) {
                    }
                    dbf.setExpandEntityReferences(false);
                    DocumentBuilder db = dbf.newDocumentBuilder();

                    InputSource is = new InputSource();
                    is.setCharacterStream(new StringReader(data_RD));
                    Document doc = db.parse(is);
                    // Only the first Resp element is examined. If there is none, no dialog is
                    // shown and the module is not called.
                    NodeList nodeList_Resp = doc.getElementsByTagName("Resp");
                    if (nodeList_Resp.getLength() > 0) {

                        Element element = (Element) nodeList_Resp.item(0);
                        String errCode = element.getAttribute("errCode");
                        String errInfo = element.getAttribute("errInfo");

                        // These errCode values show errInfo in a dialog and stop there. Any other
                        // value is forwarded to ValdatorModule, including the empty string that
                        // getAttribute returns when the attribute is missing.
                        if ("1004".equals(errCode) || "1002".equals(errCode) || "1003".equals(errCode) || "1005".equals(errCode) || "1006".equals(errCode)|| "301".equals(errCode)|| "700".equals(errCode)) {
                            // Initialize AlertDialog Builder
                            AlertDialog alertDialog = new AlertDialog.Builder(this).create();

                            // Set the title of the AlertDialog
                            alertDialog.setTitle("Return from RD");

                            // Set the message to be displayed in the AlertDialog (the errInfo in this case)
                            alertDialog.setMessage(errInfo);

                            // Add a neutral button to dismiss the AlertDialog
                            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismiss the dialog
                                    dialog.dismiss();
                                }
                            });

                            // Show the AlertDialog
                            alertDialog.show();
                        } else {
                            if (getReactInstanceManager() != null) {
                                // Looks up the module instance that holds the JS callbacks stored
                                // by ValdatorModule.open.
                                ValdatorModule myModuleInstance = getReactInstanceManager().getCurrentReactContext().getNativeModule(ValdatorModule.class);
                                myModuleInstance.getResult(this, requestCode, resultCode, data_RD);
                            }
                        }
                    }
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    // Parse failures are only logged and no JS callback is invoked.
                    Log.d("Parsing error:", e.getMessage());
                }
            }
        }
    }
}
