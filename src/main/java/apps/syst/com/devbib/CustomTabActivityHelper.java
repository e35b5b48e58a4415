/*
 * Binds one Custom Tabs connection per helper and warms the browser up once it connects. The
 * ServiceConnection calls back into onServiceConnected and onServiceDisconnected, which set and
 * clear the client. Call unbind from the same screen that bound.
 */
package apps.syst.com.devbib;

import android.app.Activity;

import androidx.browser.customtabs.CustomTabsClient;

import apps.syst.com.devbib.shared.ServiceConnection;
import apps.syst.com.devbib.shared.ServiceConnectionCallback;

/**
 * Keeps a screen bound to the browser's Custom Tabs service while it is visible, so that links
 * it opens through ClassUtils.viewUrl start fast.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {
    private CustomTabsClient mClient;
    private ServiceConnection mConnection;

    public void bindCustomTabsService(Activity activity) {
        // A live client means the binding is already in place.
        if (mClient != null) {
            return;
        }
        String packageName = CustomTabsClient.getPackageName(activity, null);
        // No browser supports Custom Tabs: nothing is bound, and a later unbind does nothing.
        if (packageName == null) {
            return;
        }
        mConnection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
    }

    public void unbindCustomTabsService(Activity activity) {
        if (mConnection == null) {
            return;
        }
        activity.unbindService(mConnection);
        // Both fields are cleared so that a later bind starts fresh.
        mClient = null;
        mConnection = null;
    }

    @Override
    public void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        // warmup asks the browser to start its process ahead of the first link.
        mClient.warmup(0L);
    }

    @Override
    public void onServiceDisconnected() {
        mClient = null;
    }
}
