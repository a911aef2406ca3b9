/*
 * Declares the Retrofit upload endpoint: one multipart POST carrying a file part plus
 * Authorization and x-client-host headers, returned as an RxJava Observable of the parsed
 * response.
 */
package farms.io.retrofit;

import farms.io.models.StringResultResponse;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface ApiInterface {

    @Multipart
    @POST("api/Common/UploadAsset/")
    Observable<StringResultResponse> uploadAsset(@Header("Authorization") String token,
                                                 @Header("x-client-host") String host,
                                                 @Part MultipartBody.Part file);
}
