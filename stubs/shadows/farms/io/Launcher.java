// Starts the app in its host (Robolectric) apart from the tests: the stub backend, ApiClient
// pointed at it, MainApplication, then MainActivity; prints what came up.
// Run: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package farms.io;

import android.view.ViewGroup;

import com.facebook.react.bridge.NativeModule;

import farms.io.retrofit.ApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        StubBackend backend = new StubBackend(ApiClient.AUTHORIZATION);
        ApiClient.BASE_URL = backend.baseUrl();
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("backend: " + ApiClient.BASE_URL);
        System.out.println("application: " + application.getClass().getName());
        System.out.println("activity: " + activity.getClass().getName() + ", root component: "
                + ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getTag());
        for (NativeModule module : activity.getReactInstanceManager().getCurrentReactContext().getNativeModules()) {
            System.out.println("module: " + module.getName());
        }
        backend.stop();
    }
}
