package farms.io.faceRD;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

/**
 * Exposes open() to JavaScript. It starts faceRDActivity and hands the RD response string to the
 * success callback.
 */
@ReactModule(name = faceRDModule.NAME)
public class faceRDModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    private static ReactApplicationContext reactContext;
    public static final String NAME = "faceRDModule";
    /** The request code open() starts faceRDActivity with. */
    private static final int CAPTURE_REQUEST = 900;
    /**
     * Set together in open() and replaced on each call; the results arriving afterwards use
     * whichever pair was stored last.
     */
    private Callback pickerSuccessCallback;
    private Callback pickerCancelCallback;

    /**
     * Gets the result of the faceRDActivity that open() started (CAPTURE_REQUEST), so backing
     * out of it cancels. Reads the "FaceRd Data" extra. Replies relayed by faceRDActivity come
     * through getResult instead.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_REQUEST && pickerSuccessCallback != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                pickerCancelCallback.invoke("FaceRd was cancelled");
            } else if (resultCode == Activity.RESULT_OK) {
                String facerdData = data.getStringExtra("FaceRd Data");
                Log.d("FaceRdData>>>>", "face data received");
                pickerSuccessCallback.invoke(facerdData);
            }
        }
    }


    @Override
    public void onNewIntent(Intent intent) {

    }


    faceRDModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        context.addActivityEventListener(this);

    }




    // Delivers the RD service response received by faceRDActivity
    public void getResult(Activity activity, int requestCode, int resultCode, String data) {
        // Nothing is delivered until open() has stored callbacks.
        if (pickerSuccessCallback != null) {
            if (resultCode == Activity.RESULT_CANCELED) {
                pickerCancelCallback.invoke("FaceRd was cancelled");
            } else if (resultCode == Activity.RESULT_OK) {
                Log.d("FaceRdData>>>>", "face data received");
                pickerSuccessCallback.invoke(data);
                // The callbacks are spent, so closing the capture screen, which returns the user
                // to the React activity, cancels nothing.
                pickerSuccessCallback = null;
                activity.finish();
            }
        }
    }





    @ReactMethod
    public void open(Callback successCallback, Callback cancelCallback) {
        // Without a current activity the call fails at once through the cancel callback, and the
        // previously stored callbacks are kept.
        if (getCurrentActivity() == null) {
            cancelCallback.invoke("Activity doesn't exist");
        } else {

            pickerSuccessCallback = successCallback;
            pickerCancelCallback = cancelCallback;
            Intent intent = new Intent(getCurrentActivity(), faceRDActivity.class);
            this.getCurrentActivity().startActivityForResult(intent, CAPTURE_REQUEST);
        }}

    @Override
    public String getName() {
        return NAME;
    }



}
