/*
 * Keeps one shared Play Billing client per process, built on the first getInstance call with
 * pending purchases enabled. Purchase updates pass through a lambda that reads the static listener
 * at delivery time. close ends the connection and drops the client only when the client is
 * connected and ready. A later getInstance then builds a new client.
 */
package apps.syst.com.devbib.utilities;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

public class InAppBillingManager {

    private static BillingClient billingClient;
    private static PurchasesUpdatedListener purchasesUpdatedListener;

    private InAppBillingManager(){}

    public static void close() {
        if ((billingClient != null) && (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED)){
            if (billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        }

    }

    /**
     * Later calls return the existing client, whose purchases go from then on to the latest
     * caller's listener.
     */
    public static synchronized BillingClient getInstance(Context context, PurchasesUpdatedListener listener){
        purchasesUpdatedListener = listener;
        if( billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener((billingResult, purchases) -> purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases))
                    .enablePendingPurchases()
                    .build();
        }
        return billingClient;
    }
}
