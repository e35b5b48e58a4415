/*
 * Adapts BillingClientStateListener to two Runnables. Either one may be null, and either can be
 * replaced later through its setter.
 */
package apps.syst.com.devbib.utilities;

import androidx.annotation.NonNull;

import apps.syst.com.devbib.ClassUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

public class MyBillingClientStateListener implements BillingClientStateListener {
    private Runnable onServiceConnected;
    private Runnable onServiceDisconnected;

    public MyBillingClientStateListener(Runnable onServiceConnected, Runnable onServiceDisconnected) {
        this.onServiceConnected = onServiceConnected;
        this.onServiceDisconnected = onServiceDisconnected;
    }

    @Override
    public void onBillingServiceDisconnected() {
        if(onServiceDisconnected != null) onServiceDisconnected.run();
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Only an OK response counts as connected. Any other result is logged with its debug
        // message and no Runnable runs, so a caller waiting on onServiceConnected hears nothing.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            // The BillingClient is ready.
            if(onServiceConnected != null) onServiceConnected.run();
        }else {
            ClassUtils.showLogger("Billing client failed: " + billingResult.getDebugMessage());
        }
    }

    public void setOnServiceConnected(Runnable onServiceConnected) {
        this.onServiceConnected = onServiceConnected;
    }

    public void setOnServiceDisconnected(Runnable onServiceDisconnected) {
        this.onServiceDisconnected = onServiceDisconnected;
    }
}
