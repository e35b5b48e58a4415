package apps.syst.com.devbib.utilities;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

/**
 * Keeps a single BillingClient shared by the whole process.
 */
public class InAppBillingManager {

    private static BillingClient billingClient;

    private InAppBillingManager(){}

    /**
     * The client is ended and dropped only when it is both connected and ready. Otherwise it is
     * kept, and the next getInstance returns it.
     */
    public static void close() {
        if ((billingClient != null) && (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED)){
            if (billingClient.isReady()) {
                billingClient.endConnection();
                billingClient = null;
            }
        }

    }

    /**
     * The listener is used only when the client is first built. Later calls return the existing
     * client with its original listener.
     */
    public static synchronized BillingClient getInstance(Context context, PurchasesUpdatedListener listener){
        if( billingClient == null) {
            billingClient = BillingClient.newBuilder(context)
                    .setListener(listener)
                    .enablePendingPurchases()
                    .build();
        }
        return billingClient;
    }
}
