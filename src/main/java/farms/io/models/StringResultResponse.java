/*
 * Gson model for the upload response; each field binds to the capitalized JSON key of the same
 * name.
 */
package farms.io.models;

import com.google.gson.annotations.SerializedName;

public class StringResultResponse {

    @SerializedName("StatusCode")
    public int StatusCode;

    @SerializedName("Status")
    public String Status;

    @SerializedName("Result")
    public String Result;

    @SerializedName("ErrorMessage")
    public String ErrorMessage;
}
