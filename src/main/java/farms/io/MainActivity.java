package farms.io;

import android.os.Bundle;

import com.facebook.react.ReactActivity;

/**
 * Hosts the React root view; which JavaScript component fills it is decided by
 * getMainComponentName.
 */
public class MainActivity extends ReactActivity {

  /**
   * The saved instance state is deliberately not passed on, so nothing is restored
   * before the React instance exists.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(null);
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "erpApp";
  }
}
