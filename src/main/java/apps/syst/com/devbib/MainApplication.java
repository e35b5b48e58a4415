package apps.syst.com.devbib;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

/**
 * The app's Application: it starts the Facebook SDK and Firebase, fetches the remote config that
 * ForceUpdateChecker reads, sets up ViewPump for the screens that wrap their context with it,
 * and tells each screen its theme and whether night mode ("bnight") is on.
 */
public class MainApplication extends Application implements Configuration.Provider {
    private static MainApplication mInstance;

    public static MainApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().build()))
                .build());
        try {
            FacebookSdk.sdkInitialize(this);
            FirebaseApp.initializeApp(this);
            FirebaseRemoteConfig.getInstance().fetchAndActivate();
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
    }

    /** WorkManager starts on its first use with this configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** The theme of MainActivity, which brings its own Toolbar. */
    public int getAppTheme() {
        return getAppTheme(true);
    }

    /** The screens' theme, with or without the window action bar. */
    public int getAppTheme(boolean noActionBar) {
        return noActionBar ? R.style.AppTheme_NoActionBar : R.style.AppTheme;
    }

    public boolean isNightModeEnabled() {
        return ClassUtils.getSharedPref(this).getBoolean("bnight", false);
    }
}
