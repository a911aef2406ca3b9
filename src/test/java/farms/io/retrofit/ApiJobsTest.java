/*
 * Runs the app's asset upload, callback dispatch, network error screen and Retrofit clients under
 * Robolectric, against a StubBackend that is rebuilt for each test with a known bearer token. Each
 * test points ApiClient at that backend through usingBaseUrl before making any call. upload()
 * turns the first callback outcome into a string, pumping the main looper until the string
 * arrives. The tests then compare those strings. Some members, such as executeCallback and the
 * application's serverIssue flag, are reached only through ReflectionHelpers.
 */
package farms.io.retrofit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import farms.io.MainApplication;
import farms.io.R;
import farms.io.StubBackend;
import farms.io.activity.NetworkErrorScreen;
import farms.io.models.Callback;
import farms.io.models.StringResultResponse;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Upload, network error screen and API clients, run from the app as joined. */
@RunWith(RobolectricTestRunner.class)
public class ApiJobsTest {
    /**
     * The token StubBackend is built with; an upload that sends any other value is expected to end
     * in onAuthExpired.
     */
    private static final String TOKEN = "Bearer test-token";

    /**
     * One entry per callback outcome, shaped "success:<Result>", "error:<code>:<message>",
     * "failure:<exception class>" or "authExpired"; upload reads only the entry that follows its
     * own call.
     */
    private final List<String> events = new ArrayList<>();
    private MainApplication app;
    private StubBackend backend;

    /**
     * Turns every outcome into plain text, so each test can assert on a single string.
     */
    private final Callback<StringResultResponse> callback = new Callback<StringResultResponse>() {
        @Override
        public void onSuccess(StringResultResponse result) {
            events.add("success:" + result.Result);
        }

        @Override
        public void onError(StringResultResponse error) {
            events.add("error:" + error.StatusCode + ":" + error.ErrorMessage);
        }

        @Override
        public void onError(Throwable exception) {
            // Keeps only the simple class name, for example ConnectException when the connection
            // is refused.
            events.add("failure:" + exception.getClass().getSimpleName());
        }

        @Override
        public void onAuthExpired() {
            events.add("authExpired");
        }
    };

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Built in every test and stopped in tearDown.
        backend = new StubBackend(TOKEN);
        usingBaseUrl(backend.baseUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** The clients keep the URL they were first built with, so each test starts them anew. */
    private static void usingBaseUrl(String url) {
        ApiClient.BASE_URL = url;
        // The field names must match ApiClient's statics exactly, because ReflectionHelpers throws
        // when a field is not found.
        ReflectionHelpers.setStaticField(ApiClient.class, "api", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "retrofit", null);
        ReflectionHelpers.setStaticField(ApiClient.class, "retrofitWeb", null);
    }

    private static MultipartBody.Part file(String name, byte[] bytes) {
        // A form part named "file" with an octet-stream body; the first test reads the same bytes
        // back from the backend.
        return MultipartBody.Part.createFormData("file", name, RequestBody.create(MediaType.parse("application/octet-stream"), bytes));
    }

    private String upload(String token, MultipartBody.Part part) throws InterruptedException {
        // The count before the call marks where the new outcome will land, even when earlier
        // uploads have already added entries.
        int before = events.size();
        ApiService.uploadAsset(app, token, "farm-host", part, callback);
        // The outcome arrives asynchronously, so the loop idles the main looper to run anything
        // posted to it and polls every 20 ms, giving up after 20000 ms.
        long deadline = System.currentTimeMillis() + 20000;
        while (events.size() == before && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On timeout it returns "no callback", which then fails the caller's assertion and shows
        // that text.
        return events.size() > before ? events.get(before) : "no callback";
    }

    @Test
    public void uploadStoresEachFileAndReturnsItsName() throws Exception {
        byte[] first = "first file".getBytes();
        // Binary bytes rather than text, so the round trip must keep every byte unchanged.
        byte[] second = new byte[] {0, 1, 2, (byte) 0xFF, 13, 10, 45, 45};
        String firstEvent = upload(TOKEN, file("a.txt", first));
        String secondEvent = upload(TOKEN, file("b.bin", second));
        assertTrue(firstEvent, firstEvent.startsWith("success:farm-host-"));
        assertTrue(secondEvent, secondEvent.startsWith("success:farm-host-"));
        // The stored name is the event minus its "success:" prefix, so "success:farm-host-x" looks
        // up "farm-host-x".
        assertArrayEquals(first, backend.stored(firstEvent.substring("success:".length())));
        assertArrayEquals(second, backend.stored(secondEvent.substring("success:".length())));
    }

    @Test
    public void uploadRoutesOnTheBodysStatusCode() throws Exception {
        // A wrong bearer token must reach onAuthExpired, not either onError.
        assertEquals("authExpired", upload("Bearer wrong", file("a.txt", new byte[] {1})));
        // A plain form field with no file; the backend's 400 and its message are expected in
        // onError(StringResultResponse).
        MultipartBody.Part noFile = MultipartBody.Part.createFormData("note", "no file here");
        assertEquals("error:400:No file part in the request", upload(TOKEN, noFile));
    }

    @Test
    public void uploadToAServerThatIsNotThereFails() throws Exception {
        // Nothing listens on the backend's port after stop, so the connection is refused and
        // onError(Throwable) receives a ConnectException.
        backend.stop();
        assertEquals("failure:ConnectException", upload(TOKEN, file("a.txt", new byte[] {1})));
    }

    @Test
    public void throwingOnSuccessEndsInOnErrorThrowable() throws Exception {
        List<Throwable> failures = new ArrayList<>();
        Callback<String> throwing = new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                // The exception message carries the result, so the assert below can tell that this
                // throw is the one reported.
                throw new IllegalStateException(result);
            }

            @Override
            public void onError(Throwable exception) {
                failures.add(exception);
            }

            @Override
            public void onAuthExpired() {
            }
        };
        // Called reflectively with exact parameter types (context, callback, result "ok", status
        // 200, null message), which must match executeCallback's declared signature.
        ReflectionHelpers.callStaticMethod(ApiService.class, "executeCallback",
                ReflectionHelpers.ClassParameter.from(Context.class, app),
                ReflectionHelpers.ClassParameter.from(Callback.class, throwing),
                ReflectionHelpers.ClassParameter.from(Object.class, "ok"),
                ReflectionHelpers.ClassParameter.from(int.class, 200),
                ReflectionHelpers.ClassParameter.from(String.class, null));
        // The throw is expected to be caught and reported exactly once, not passed back to the
        // caller.
        assertEquals(1, failures.size());
        assertEquals("ok", failures.get(0).getMessage());
    }

    @Test
    public void unknownHostOpensTheNetworkErrorScreen() throws Exception {
        // The reserved .invalid domain never resolves, so the lookup fails with
        // UnknownHostException.
        usingBaseUrl("http://no-such-host.invalid/");
        assertEquals("failure:UnknownHostException", upload(TOKEN, file("a.txt", new byte[] {1})));
        assertEquals("Network Error!!!", ShadowToast.getTextOfLatestToast());
        // Besides the toast, a failed host lookup is expected to set the application's serverIssue
        // flag and start NetworkErrorScreen.
        assertTrue((Boolean) ReflectionHelpers.getField(app, "serverIssue"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(NetworkErrorScreen.class.getName(), screen.getComponent().getClassName());
    }

    @Test
    public void retryStaysOfflineAndClosesOnline() {
        NetworkErrorScreen screen = Robolectric.buildActivity(NetworkErrorScreen.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, retry is expected to toast, keep the screen open and leave
        // serverIssue false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btnRetry).performClick();
        assertEquals("Please check your internet connection.", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertFalse((Boolean) ReflectionHelpers.getField(app, "serverIssue"));

        // A connected Wi-Fi network; retry is then expected to set serverIssue and finish the
        // screen.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        screen.findViewById(R.id.btnRetry).performClick();
        assertTrue((Boolean) ReflectionHelpers.getField(app, "serverIssue"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void clientsAreRootedAtTheirUrlsAndBuiltOnce() {
        // Set before the first getWebApiClient call, because the client keeps the URL it was first
        // built with; port 1 is never contacted.
        ApiClient.BASE_WEB_URL = "http://127.0.0.1:1/web/";
        assertEquals(backend.baseUrl(), ApiClient.getClient().baseUrl().toString());
        assertEquals("http://127.0.0.1:1/web/", ApiClient.getWebApiClient().baseUrl().toString());
        // The same instance must come back from both calls, so each client is built once until
        // usingBaseUrl clears it.
        assertSame(ApiClient.getClient(), ApiClient.getClient());
        assertSame(ApiClient.getWebApiClient(), ApiClient.getWebApiClient());
        assertNotNull(ApiClient.getApiClient(app));
        // Building the clients must not show any toast.
        assertNull(ShadowToast.getLatestToast());
    }
}
