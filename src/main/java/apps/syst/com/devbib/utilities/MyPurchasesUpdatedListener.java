/*
 * Sorts each billing purchase result into success or failure for an InAppPurchaseUpdatedListener.
 */
package apps.syst.com.devbib.utilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class MyPurchasesUpdatedListener implements PurchasesUpdatedListener {
    private final InAppPurchaseUpdatedListener inAppPurchaseUpdatedListener;

    public MyPurchasesUpdatedListener(InAppPurchaseUpdatedListener inAppPurchaseUpdatedListener) {
        this.inAppPurchaseUpdatedListener = inAppPurchaseUpdatedListener;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Success needs both an OK code and a non-null list. An OK code with a null list falls to
        // the last branch and is reported as a failure carrying code OK. A user cancel and every
        // other code reach onPurChaseFail the same way, so the listener must tell them apart by
        // the response code.
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK
                && purchases != null) {
            inAppPurchaseUpdatedListener.onPurChaseSuccessful(purchases);
        } else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            inAppPurchaseUpdatedListener.onPurChaseFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
        } else {
            // Handle any other error codes.
            inAppPurchaseUpdatedListener.onPurChaseFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }
}
