package apps.syst.com.devbib.utilities;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyPurchasesUpdatedListenerTest {

    private final List<String> calls = new ArrayList<>();

    private final MyPurchasesUpdatedListener listener = new MyPurchasesUpdatedListener(new InAppPurchaseUpdatedListener() {
        @Override
        public void onPurChaseSuccessful(List<Purchase> purchases) {
            calls.add("ok " + purchases.get(0).getProducts());
        }

        @Override
        public void onPurChaseFail(int responseCode, String debugMessage) {
            calls.add("fail " + responseCode);
        }
    });

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void onlyAnOkResultWithPurchasesCountsAsBought() throws JSONException {
        Purchase purchase = new Purchase("{\"productId\":\"stop_ads\",\"purchaseToken\":\"t\",\"purchaseState\":1}", "sig");

        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase));
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), null);
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        listener.onPurchasesUpdated(result(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE), null);

        assertEquals(List.of("ok [stop_ads]", "fail 0", "fail 1", "fail 2"), calls);
    }
}
