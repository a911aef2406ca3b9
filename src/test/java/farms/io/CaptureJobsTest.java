/*
 * Runs the app's main React activity under Robolectric and drives the fingerprint and face capture
 * flows end to end. JS is played by calling each native module's open with success and cancel
 * callbacks that record their first argument. open starts the module's capture activity for
 * result, and pressing its button starts an external RD capture app, which the test plays by
 * registering a matching intent filter and feeding results back. Success finishes the capture
 * activity and reports the response, RD errors show a dialog and keep it open, and a cancel
 * reaches JS when the main activity receives the capture activity's cancelled result without an
 * earlier success.
 */
package farms.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.bridge.ReactContext;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import farms.io.faceRD.Data;
import farms.io.faceRD.Skey;
import farms.io.faceRD.faceRDActivity;
import farms.io.faceRD.faceRDModule;
import farms.io.valdator.ValdatorActivity;
import farms.io.valdator.ValdatorModule;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Start, fingerprint capture and face capture, with JS played by the module calls and the RD app by the test. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    /**
     * Intent actions the external capture app must answer for fingerprint and face requests.
     */
    private static final String FP_ACTION = "in.gov.uidai.rdservice.fp.CAPTURE";
    private static final String FACE_ACTION = "in.gov.uidai.rdservice.face.CAPTURE";

    /**
     * First arguments passed to the success and cancel callbacks, in call order.
     */
    private final List<Object> successes = new ArrayList<>();
    private final List<Object> cancels = new ArrayList<>();
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private ReactContext reactContext;

    @Before
    public void startApp() {
        // setup drives the activity to resumed, so the React context has it as its current
        // activity.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        reactContext = main.getReactInstanceManager().getCurrentReactContext();
    }

    /**
     * Registers a component under the action so that the capture intent resolves.
     */
    private void installRdApp(String action) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("rd.app", "rd.app.Capture"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("rd.app", "rd.app.Capture"), new IntentFilter(action));
    }

    /** JS calls open(); the module's activity comes up for the request code it used. */
    private <T extends Activity> T openCapture(Runnable open, Class<T> type, int requestCode) {
        open.run();
        // open must have started the capture activity for result, with the module's request code.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Pausing the main activity matches the capture screen coming to the front.
        mainController.pause();
        // Builds the capture activity from the very intent open started, so it sees the module's
        // extras.
        ActivityController<T> controller = Robolectric.buildActivity(type, started.intent).setup();
        return controller.get();
    }

    private ShadowActivity.IntentForResult pressCapture(Activity activity) {
        // The capture button starts the RD app for result; its intent is returned so a result can
        // be fed back.
        activity.findViewById(R.id.button).performClick();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private String dialogMessage() {
        // Text of the message view in the latest dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void startShowsErpAppWithBothModulesRegistered() {
        // The content root's first child carries the tag erpApp.
        assertEquals("erpApp", ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0).getTag());
        assertNotNull(reactContext.getNativeModule(ValdatorModule.class));
        assertNotNull(reactContext.getNativeModule(faceRDModule.class));
        assertEquals(main, reactContext.getCurrentActivity());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
    }

    @Test
    public void skeyAndDataBindAttributeAndText() throws Exception {
        XmlMapper mapper = new XmlMapper();
        // The attribute binds to ci and the element text binds to value.
        Skey skey = mapper.readValue("<Skey ci=\"20251231\">abc</Skey>", Skey.class);
        Data data = mapper.readValue("<Data type=\"X\">payload</Data>", Data.class);
        assertEquals("20251231", skey.ci);
        assertEquals("abc", skey.value);
        assertEquals("X", data.type);
        assertEquals("payload", data.value);
    }

    @Test
    public void fingerprintCaptureReturnsPidDataToJs() {
        installRdApp(FP_ACTION);
        ValdatorModule module = reactContext.getNativeModule(ValdatorModule.class);
        ValdatorActivity activity = openCapture(() -> module.open(args -> successes.add(args[0]), args -> cancels.add(args[0])), ValdatorActivity.class, 800);

        ShadowActivity.IntentForResult request = pressCapture(activity);
        assertEquals(FP_ACTION, request.intent.getAction());
        // The fingerprint request carries PID options as an XML extra.
        assertTrue(request.intent.getStringExtra("PID_OPTIONS").contains("<PidOptions ver=\"1.0\">"));

        String pid = "<PidData><Resp errCode=\"0\" errInfo=\"Success\"/><Data type=\"X\">abc</Data></PidData>";
        // A response with errCode 0 is passed whole to the success callback, and the capture
        // activity finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("PID_DATA", pid));
        assertEquals(List.of(pid), successes);
        assertTrue(cancels.isEmpty());
        assertTrue(activity.isFinishing());
        // Its closing reaches the JS screen's activity and cancels nothing; the PID data stays out of the log.
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(cancels.isEmpty());
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(pid)));
    }

    @Test
    public void backingOutOfACaptureCancels() {
        installRdApp(FACE_ACTION);
        faceRDModule face = reactContext.getNativeModule(faceRDModule.class);
        faceRDActivity activity = openCapture(() -> face.open(args -> successes.add(args[0]), args -> cancels.add(args[0])), faceRDActivity.class, 900);
        // The RD app gives up: the capture screen stays for another try and JS hears nothing yet.
        ShadowActivity.IntentForResult request = pressCapture(activity);
        // A cancelled RD result leaves the capture activity open and calls no callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancels.isEmpty());
        assertFalse(activity.isFinishing());
        // Once the main activity gets the capture activity's cancelled result, JS hears the face
        // cancel message.
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("FaceRd was cancelled"), cancels);

        // openCapture paused the main activity, so it is resumed before the next open.
        mainController.resume();
        ValdatorModule fingerprint = reactContext.getNativeModule(ValdatorModule.class);
        ValdatorActivity fpActivity = openCapture(() -> fingerprint.open(args -> successes.add(args[0]), args -> cancels.add(args[0])), ValdatorActivity.class, 800);
        // Cancelling the fingerprint capture adds its own message after the face one.
        shadowOf(main).receiveResult(fpActivity.getIntent(), Activity.RESULT_CANCELED, null);
        assertEquals(List.of("FaceRd was cancelled", "Fingerprint was cancelled"), cancels);
        assertTrue(successes.isEmpty());
    }

    @Test
    public void fingerprintRdErrorShowsDialogAndCallsNoCallback() {
        installRdApp(FP_ACTION);
        ValdatorModule module = reactContext.getNativeModule(ValdatorModule.class);
        ValdatorActivity activity = openCapture(() -> module.open(args -> successes.add(args[0]), args -> cancels.add(args[0])), ValdatorActivity.class, 800);
        ShadowActivity.IntentForResult request = pressCapture(activity);

        // errCode 700 shows errInfo in a dialog, calls neither callback and keeps the screen for
        // another try.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("PID_DATA", "<PidData><Resp errCode=\"700\" errInfo=\"Capture timed out\"/></PidData>"));
        assertEquals("Capture timed out", dialogMessage());
        assertTrue(successes.isEmpty());
        assertTrue(cancels.isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void openWithoutCurrentActivityCancels() {
        // With the activity paused the modules have no current activity, so both opens cancel at
        // once and start nothing.
        mainController.pause();
        reactContext.getNativeModule(ValdatorModule.class).open(args -> successes.add(args[0]), args -> cancels.add(args[0]));
        reactContext.getNativeModule(faceRDModule.class).open(args -> successes.add(args[0]), args -> cancels.add(args[0]));
        assertEquals(List.of("Activity doesn't exist", "Activity doesn't exist"), cancels);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void missingRdAppShowsToastAndStorePage() {
        // With activity checking on, starting an intent no app answers throws; no RD app is
        // installed here, only an activity for https views.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("store.app", "store.app.Browse"));
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("store.app", "store.app.Browse"), view);
        ValdatorModule fingerprint = reactContext.getNativeModule(ValdatorModule.class);
        ValdatorActivity activity = openCapture(() -> fingerprint.open(args -> successes.add(args[0]), args -> cancels.add(args[0])), ValdatorActivity.class, 800);

        activity.findViewById(R.id.button).performClick();
        // The click falls back to a toast and a view intent for the RD app's store page.
        assertEquals("Required service is not installed. Please install the RD service.", ShadowToast.getTextOfLatestToast());
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("https://play.google.com/store/apps/details?id="));
    }

    @Test
    public void faceCaptureReturnsResponseToJs() {
        installRdApp(FACE_ACTION);
        faceRDModule module = reactContext.getNativeModule(faceRDModule.class);
        faceRDActivity activity = openCapture(() -> module.open(args -> successes.add(args[0]), args -> cancels.add(args[0])), faceRDActivity.class, 900);

        ShadowActivity.IntentForResult request = pressCapture(activity);
        assertEquals(FACE_ACTION, request.intent.getAction());
        // The face request goes out with request code 456 and a request extra whose env attribute
        // is PP.
        assertEquals(456, request.requestCode);
        assertTrue(request.intent.getStringExtra("request").contains("env=\"PP\""));

        String reply = "<PidData><Resp errCode=\"0\" errInfo=\"Success\"/></PidData>";
        // The face app's reply comes back in the response extra and is passed whole to JS.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("response", reply));
        assertEquals(List.of(reply), successes);
        assertTrue(activity.isFinishing());
        shadowOf(main).receiveResult(activity.getIntent(), Activity.RESULT_CANCELED, null);
        assertTrue(cancels.isEmpty());
    }

    @Test
    public void faceRdErrorCodesShowDialog() {
        installRdApp(FACE_ACTION);
        faceRDModule module = reactContext.getNativeModule(faceRDModule.class);
        faceRDActivity activity = openCapture(() -> module.open(args -> successes.add(args[0]), args -> cancels.add(args[0])), faceRDActivity.class, 900);
        // Error codes 737 and 738 each show their errInfo in a dialog, and the activity stays open
        // across both.
        for (String code : new String[] {"737", "738"}) {
            ShadowActivity.IntentForResult request = pressCapture(activity);
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().putExtra("response", "<PidData><Resp errCode=\"" + code + "\" errInfo=\"Face " + code + "\"/></PidData>"));
            assertEquals("Face " + code, dialogMessage());
        }
        assertTrue(successes.isEmpty());
        assertFalse(activity.isFinishing());
    }
}
