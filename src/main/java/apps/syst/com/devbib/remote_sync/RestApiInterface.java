/*
 * Retrofit interface for the backup service: five form-encoded POSTs each send the user id plus
 * one JSON string under a field named for its data, and postUser sends user details as query
 * parameters with JSON headers. Every call returns the raw response body as a String.
 */
package apps.syst.com.devbib.remote_sync;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

/*
 * Api-Call Infos.
 */

public interface RestApiInterface {

    // ---------------------------------------------------------
    // REMOTE BACKUP
    // ---------------------------------------------------------
    @FormUrlEncoded
    @POST("infavs")
    Call<String> postFavs(@Field("id") String userId, @Field("favs") String json);

    /**
     * Each endpoint reads its JSON under its own field name, here "notes"; the id field is shared
     * by all five uploads.
     */
    @FormUrlEncoded
    @POST("innotes")
    Call<String> postNotes(@Field("id") String userId, @Field("notes") String json);

    @FormUrlEncoded
    @POST("inbkms")
    Call<String> postBkms(@Field("id") String userId, @Field("bkms") String json);

    @FormUrlEncoded
    @POST("inhgls")
    Call<String> postHgl(@Field("id") String userId, @Field("hgls") String json);

    @FormUrlEncoded
    @POST("indevs")
    Call<String> postDevs(@Field("id") String userId, @Field("devs") String json);

    // ---------------------------------------------------------
    // REMOTE USER
    @Headers({
            "Content-Type: application/json",
            "Accept: application/json"
    })
    @POST("inuser")
    Call<String> postUser(@QueryMap  Map<String, String> uD );
    // ---------------------------------------------------------

}
