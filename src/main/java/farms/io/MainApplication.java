/*
 * Hosts React Native in the app, handing it the Valdator and faceRD packages so their native
 * modules can be registered, and answers connectivity questions from the system's
 * ConnectivityManager.
 */
package farms.io;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import farms.io.faceRD.faceRDPackage;
import farms.io.valdator.ValdatorPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The React Native application: lists the app's native packages and keeps the server-issue flag
 * that ApiClient and NetworkErrorScreen set.
 */
public class MainApplication extends Application implements ReactApplication {

  /**
   * Starts false; setServerIssue is its only writer here.
   */
  private boolean serverIssue = false;

  /**
   * Created once with the application; React Native takes the native modules from the packages
   * this host lists.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    protected List<ReactPackage> getPackages() {
      return Arrays.asList(new ValdatorPackage(), new faceRDPackage());
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  /**
   * True when the active network is connected.
   */
  public boolean CheckInternetConnectivity() {
    // The system service is looked up on each call rather than kept in a field.
    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    // getActiveNetworkInfo gives null when no network is active, so that case reports false
    // instead of throwing.
    return networkInfo != null && networkInfo.isConnected();
  }

  public void setServerIssue(boolean serverIssue) {
    this.serverIssue = serverIssue;
  }
}
