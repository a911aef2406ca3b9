package farms.io.valdator;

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
 * React Native bridge module. open() starts ValdatorActivity and keeps the JS callbacks until a
 * result arrives.
 */
@ReactModule(name = ValdatorModule.NAME)
public class ValdatorModule extends ReactContextBaseJavaModule implements ActivityEventListener {
  public static final String NAME = "ValdatorModule";
  /** The request code open() starts ValdatorActivity with. */
  private static final int CAPTURE_REQUEST = 800;
  /**
   * Static, so it holds the context of the most recently constructed module.
   */
  private static ReactApplicationContext reactContext;

  private Callback pickerSuccessCallback;
  private Callback pickerCancelCallback;

  /**
   * Gets the result of the ValdatorActivity that open() started (CAPTURE_REQUEST), so backing
   * out of it cancels. This path reads the fingerPrintData extra. Captured PID data arrives
   * through getResult instead.
   */
  @Override
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode == CAPTURE_REQUEST && pickerSuccessCallback != null) {
      if (resultCode == Activity.RESULT_CANCELED) {
        pickerCancelCallback.invoke("Fingerprint was cancelled");
      } else if (resultCode == Activity.RESULT_OK) {
        String fingerPrintData = data.getStringExtra("fingerPrintData");
        Log.d("fingerPrintDatafingerPrintData>>>>", "fingerprint data received");
        pickerSuccessCallback.invoke(fingerPrintData);
      }
    }
  }

  /**
   * Called by ValdatorActivity with the raw PID XML. On success it finishes that activity so the
   * React screen is shown again; the callbacks are then spent, so its closing cancels nothing.
   */
  public void getResult(Activity activity, int requestCode, int resultCode, String data_RD) {
    if (pickerSuccessCallback != null) {
      if (resultCode == Activity.RESULT_CANCELED) {
        pickerCancelCallback.invoke("Fingerprint was cancelled");
      } else if (resultCode == Activity.RESULT_OK) {
        Log.d("fingerPrintDatafingerPrintData>>>>", "PID data received");
        pickerSuccessCallback.invoke(data_RD);
        pickerSuccessCallback = null;
        activity.finish();
      }
    }
  }

  ValdatorModule(ReactApplicationContext context) {
    super(context);
    reactContext = context;
    context.addActivityEventListener(this);
  }

  @Override
  public String getName() {
    return NAME;
  }


  @ReactMethod
  public void open(Callback successCallback, Callback cancelCallback) {
    Activity currentActivity = getCurrentActivity();

    // Without a current activity, the cancel callback fires and no callbacks are stored.
    if (currentActivity == null) {
      cancelCallback.invoke("Activity doesn't exist");
      return;
    }

    pickerSuccessCallback = successCallback;
    pickerCancelCallback = cancelCallback;

    Intent i = new Intent(getCurrentActivity(), ValdatorActivity.class);
    // CAPTURE_REQUEST (800) is separate from the RDCAPTURE_REQUEST (2) used inside ValdatorActivity.
    getCurrentActivity().startActivityForResult(i, CAPTURE_REQUEST);
  }


  @Override
  public void onNewIntent(Intent intent) {

  }
}
