/*
 * Lazily built singleton holding one Retrofit instance for the backup service, whose base URL
 * comes from the "_rest_url_" shared preference or a built-in default. getInstance stores the
 * context in a static field before calling the private constructor, which needs it to read that
 * preference. getClient creates a RestApiInterface proxy from the shared Retrofit on each call.
 */
package apps.syst.com.devbib.remote_sync;

import android.content.Context;
import android.content.SharedPreferences;

import apps.syst.com.devbib.ClassUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/*
 * Retrofit client for the backup REST service.
 */
public class RestService {

    private Retrofit retrofit;
    private static RestService instance = null;
    private static Context mContext;
    /**
     * Only getInstance calls this, after it has set mContext.
     */
    private RestService() {

        SharedPreferences sp = ClassUtils.getSharedPref(mContext);
        // Retrofit's baseUrl rejects a URL whose path does not end in "/", so a stored value must
        // end with one.
        String restUrl = sp.getString("_rest_url_", "https://api-host.example/rest/v1/");

        // Make Gson Lenient()..
        Gson gson = new GsonBuilder()
                .setLenient().create();

        // timeouts of 120sec
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS).build();

        // The scalars converter is added first, so String bodies such as those of RestApiInterface
        // are read as plain text before Gson is consulted.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(restUrl)
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(gson));

        retrofit = builder.build();
    }

    public static RestService getInstance(Context context) {
        // The URL is read only when the first instance is built; a later change to the preference
        // does not affect the client.
        if(instance == null) {
            mContext = context;
            instance = new RestService();
        }
        return instance;
    }

    public RestApiInterface getClient() {
        // Each call builds a new proxy, but all of them share the one Retrofit and its OkHttp
        // client with 120-second timeouts.
        return retrofit.create(RestApiInterface.class);
    }


}
