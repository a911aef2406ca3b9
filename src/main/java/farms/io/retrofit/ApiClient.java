/*
 * Lazily builds and caches Retrofit clients in static fields, so every later call returns the same
 * object. getClient and getWebApiClient point at two different base URLs and use plain OkHttp
 * clients with 600-second timeouts. getApiClient instead caches an ApiInterface proxy. That proxy
 * gets RxJava2 call adaptation, 180-second timeouts, connection retry and an interceptor that
 * sends network failures through onIntercept. The context given on the first getApiClient call is
 * the one that interceptor keeps for all later requests.
 */
package farms.io.retrofit;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import farms.io.MainApplication;
import farms.io.activity.NetworkErrorScreen;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    public static String AUTHORIZATION = "YOUR_AUTHORIZATION_KEY";
    public static String HOST = "backend-v2.example";
    public static String BASE_URL = "https://backend.example/";
    public static String BASE_WEB_URL = "https://portal.example/";
    private static Retrofit retrofit = null;
    private static Retrofit retrofitWeb = null;
    private static Retrofit retrofitWebXML = null;

    /**
     * Set once by getApiClient; later calls return it unchanged, whatever context they pass.
     */
    private static ApiInterface api = null;
    private static OkHttpClient.Builder httpClientBuilder;


    public static Context context;

    /**
     * Sends the request on; an unknown host, timeout or main-thread network error instead triggers
     * a toast, a server-issue flag on the application and the NetworkErrorScreen.
     */
    private static Response onIntercept(Interceptor.Chain chain, Context context) throws IOException {
        try {
            return chain.proceed(chain.request());
        } catch (UnknownHostException | SocketTimeoutException | NetworkOnMainThreadException e) {
            Log.v("LOGGG", e.toString());
            // The interceptor runs on the request's worker thread; a toast needs the main looper.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "Network Error!!!", Toast.LENGTH_SHORT).show());
            // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an activity,
            // such as the application context.
            Intent intent = new Intent(context.getApplicationContext(), NetworkErrorScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ((MainApplication) context.getApplicationContext()).setServerIssue(true);

            context.startActivity(intent);
            // Sends the same request once more after the error screen opens; a second failure is
            // not caught here and leaves the interceptor as the call's error.
            return chain.proceed(chain.request());
        }
    }

    public static Retrofit getClient() {
        if (retrofit == null) {
            // Lenient parsing accepts slightly malformed JSON instead of failing the call.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(600, TimeUnit.SECONDS)
                    .connectTimeout(600, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();
        }
        return retrofit;
    }

    public static Retrofit getWebApiClient() {
        if (retrofitWeb == null) {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(600, TimeUnit.SECONDS)
                    .connectTimeout(600, TimeUnit.SECONDS)
                    .build();

            retrofitWeb = new Retrofit.Builder()
                    .baseUrl(BASE_WEB_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .build();
        }
        return retrofitWeb;
    }

    /**
     * The context is captured only when the proxy is first built; passing a different context
     * later has no effect on the interceptor.
     */
    public static ApiInterface getApiClient(Context context) {
        if (api != null) {
            return api;
        } else {
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .readTimeout(180, TimeUnit.SECONDS)
                    .connectTimeout(180, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)

                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // Delegates to onIntercept with the context captured on the first
                            // call.
                            return onIntercept(chain, context);
                        }
                    })
                    .build();

            // Unlike getClient, this instance adds the RxJava2 adapter so ApiInterface methods can
            // return Observable; only the created interface proxy is cached.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build();

            api = retrofit.create(ApiInterface.class);
            return api;
        }
    }

}
