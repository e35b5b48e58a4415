/*
 * Receives successful purchases, or the billing response code and debug message of a failure.
 */
package apps.syst.com.devbib.utilities;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface InAppPurchaseUpdatedListener {
    void onPurChaseSuccessful(List<Purchase> purchases);
    void onPurChaseFail(int responseCode, String debugMessage);
}
