/*
 * Runs the upload on a new thread, delivers results on the main thread and routes them to a
 * Callback by the status code in the response body.
 */
package farms.io.retrofit;

import android.content.Context;
import android.util.Log;

import farms.io.models.Callback;
import farms.io.models.StringResultResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MultipartBody;

public class ApiService {

    public static Disposable uploadAsset(Context context, String token, String host, MultipartBody.Part file,
                                         Callback<StringResultResponse> callback) {

        // Returns the Disposable so the caller can cancel; transport or parse errors skip
        // executeCallback and go straight to onError(Throwable).
        return ApiClient.getApiClient(context).uploadAsset(token, host, file).subscribeOn(Schedulers.newThread())
                .unsubscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((result) -> {
                    executeCallback(context, callback, result, result.StatusCode, result.ErrorMessage);
                }, (Throwable e) -> {
                    callback.onError(e);

                });
    }

    /**
     * Chooses the callback from the body's StatusCode, not the HTTP status: 200 calls onSuccess,
     * 401 onAuthExpired, and for example 500 calls onError with the whole response.
     */
    private static <T> void executeCallback(final Context ctx, final Callback<T> connectCallback, final T result, final int code, String message) {
        try {
            switch (code) {
                case 200:
                    connectCallback.onSuccess(result);
                    break;
                case 401:
                    connectCallback.onAuthExpired();
                    break;
                default:
                    connectCallback.onError(result);
            }
        } catch (Exception e) {
            // An exception thrown inside a callback method comes back here to onError(Throwable)
            // rather than reaching the Rx error handler.
            connectCallback.onError(e);
            Log.d("Exception", e.toString());
        }
    }

}
