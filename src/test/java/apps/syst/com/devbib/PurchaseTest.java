/*
 * Robolectric tests of the in-app purchases. A signed-in user opens the Stop Ads or Data Sync
 * screen from home, and deliver broadcasts the billing library's purchase update as the store
 * would. The tests then check the preferences, the Firebase Realtime Database values read through
 * cloud, and what a restarted home or the status screen shows. The Screens.Jobs shadow is
 * installed for the whole class. The cases are a finished Stop Ads purchase, a finished sync
 * subscription, a subscription started two years back that must read as expired, and cancelled,
 * non-zero-state or already-owned answers that must record nothing.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** J23 Stop Ads, J24 the sync subscription and its status, through the real billing library. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Screens.Jobs.class)
public class PurchaseTest {

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        // Each test starts from reset singletons and a freshly installed database, so no purchase
        // flag survives between tests.
        Screens.installDatabase();
    }

    static SharedPreferences prefs() {
        return ClassUtils.getSharedPref(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads one value at path. The listener writes into a one-element array because an anonymous
     * class can capture only effectively final locals.
     */
    static Object cloud(String path) {
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // getValue returns the stored type as is, so callers compare with Boolean, Long or
                // String values.
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // Idling the main looper runs the single-value callback before returning. If nothing is
        // stored there, or the read is cancelled, the result stays null.
        shadowOf(Looper.getMainLooper()).idle();
        return value[0];
    }

    /** A user who signed in with e-mail before opens the app at home. */
    static MainActivity signedInHome(String email) throws Exception {
        // Creating the account also signs the user in through FirebaseAuth. The app then notices
        // the user while home starts.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app stores the signed-in user id under _log_userid_. Tests wait for it and then use
        // it to build the cloud paths they check.
        Screens.settle(() -> !prefs().getString("_log_userid_", "").isEmpty());
        return main;
    }

    /** Plays the store's part: the billing library's purchase broadcast, with one purchase if product is given. */
    static void deliver(int code, String product, long time, int state) throws Exception {
        // The action and extras follow the billing library's purchase-update broadcast, and
        // RESPONSE_CODE carries a BillingResponseCode value.
        Intent update = new Intent("com.android.vending.billing.PURCHASES_UPDATED").putExtra("RESPONSE_CODE", code);
        // With a null product, only the response code is sent, with no purchase lists. The tests
        // use this for cancelled and already-owned answers.
        if (product != null) {
            // purchaseState comes from state. The tests pass 0 for purchases that must be recorded
            // and 4 for one that must not be. acknowledged is false.
            String json = new JSONObject().put("orderId", "GPA.1").put("productId", product).put("purchaseToken", "tok")
                    .put("purchaseTime", time).put("purchaseState", state).put("acknowledged", false).toString();
            // The data and signature lists run in parallel, one signature for each purchase JSON.
            update.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(json)))
                    .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of("sig")));
        }
        // The broadcast is only queued. Idling the main looper delivers it and runs the
        // main-thread work the app's billing listener posts.
        RuntimeEnvironment.getApplication().sendBroadcast(update);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Home's "Buy Data Sync", and the store's answer to the purchase. */
    static void subscribe(MainActivity main, long time) throws Exception {
        // The sync button must open BuySyncActivity, and it must stay open, not finishing, while
        // it waits for the store's answer.
        main.findViewById(R.id.sync).performClick();
        BuySyncActivity buy = Screens.follow(main, BuySyncActivity.class);
        assertFalse(buy.isFinishing());
        // devb_fbsync with purchase state 0 is the completed subscription.
        deliver(BillingResponseCode.OK, "devb_fbsync", time, 0);
    }

    @Test
    public void stopAdsBoughtThroughBillingIsRecordedAndTheAdsGo() throws Exception {
        MainActivity main = signedInHome("ann@example.com");
        String uid = prefs().getString("_log_userid_", "");
        main.findViewById(R.id.buy).performClick();
        BuyActivity buy = Screens.follow(main, BuyActivity.class);
        assertFalse(buy.isFinishing());

        // A fixed purchase time makes the payment record's path end in a known number, which the
        // cloud check below builds.
        deliver(BillingResponseCode.OK, "devb_stop_ads_4_life", 1700000000000L, 0);

        // BuyActivity closes itself once the purchase is handled.
        assertTrue(buy.isFinishing());
        assertTrue(prefs().getBoolean("_pro_ver_", false));
        // The user record is marked paid, and the payment is stored under the product, the user id
        // and the purchase time.
        assertEquals(true, cloud("devba-users/" + uid + "/uIsPaid"));
        assertEquals("0", cloud("devba-users/" + uid + "/uPkAds"));
        assertNotNull(cloud("devb-pym/ads/devb_stop_ads_4_life/" + uid + "/1700000000000"));
        // A freshly built home must read the stored flag and hide both the ad view and the buy
        // button.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, restarted.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, restarted.findViewById(R.id.buy).getVisibility());
    }

    @Test
    public void syncSubscriptionBoughtThroughBillingIsRecordedAndShownActive() throws Exception {
        MainActivity main = signedInHome("ann@example.com");
        String uid = prefs().getString("_log_userid_", "");

        // The current time keeps the subscription inside its one-year term, so the status screen
        // reads ACTIVE.
        subscribe(main, System.currentTimeMillis());

        assertTrue(prefs().getBoolean("_pro_sync_1yr_", false));
        assertTrue(prefs().getBoolean("_app_sync_", false));
        assertEquals(true, cloud("devba-users/" + uid + "/uIsPaidSync1yr"));
        assertEquals(1L, cloud("devba-users/" + uid + "/syn"));
        // The end time kept on the device must equal the one written to the user's cloud record.
        assertEquals(prefs().getString("_sync_end_time_", ""), cloud("devba-users/" + uid + "/uSyncEndDate"));
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The restarted home shows restBut only after it has loaded. The click on syncBut waits
        // for that.
        Screens.settle(() -> restarted.findViewById(R.id.restBut).getVisibility() == View.VISIBLE);
        restarted.findViewById(R.id.syncBut).performClick();
        SubStatusActivity status = Screens.follow(restarted, SubStatusActivity.class);
        assertEquals("ACTIVE", ((TextView) status.findViewById(R.id.atv)).getText().toString());
        // The upgrade button stays hidden while the subscription is active.
        assertEquals(View.GONE, status.findViewById(R.id.upgBut).getVisibility());
    }

    @Test
    public void aSubscriptionStartedOverAYearAgoIsNotActive() throws Exception {
        Calendar start = Calendar.getInstance();
        // Two years back puts the end of a one-year term about a year in the past.
        start.add(Calendar.YEAR, -2);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Only a start date is written, in the pattern "yyyy-MM-dd hh:mm:ss". The test then waits
        // for the app to fill _sync_end_time_ before it checks anything.
        FirebaseDatabase.getInstance().getReference("devba-users/" + uid + "/uSyncStartDate")
                .setValue(new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).format(start.getTime()));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.settle(() -> !prefs().getString("_sync_end_time_", "").isEmpty());

        assertFalse(prefs().getBoolean("_pro_sync_1yr_", false));
        assertEquals(false, cloud("devba-users/" + uid + "/uIsPaidSync1yr"));
        main.startActivity(new Intent(main, SubStatusActivity.class));
        SubStatusActivity status = Screens.follow(main, SubStatusActivity.class);
        assertEquals("EXPIRED", ((TextView) status.findViewById(R.id.atv)).getText().toString());
    }

    /** No store answers here, so there are no product details: Upgrade says so. */
    static void upgradeWithoutPrices(android.app.Activity buy) {
        // Resetting first means getTextOfLatestToast can only return a toast raised by this click.
        ShadowToast.reset();
        buy.findViewById(R.id.upgBut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Oops...  In-App billing service is unavailable, check your internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nothingIsBoughtWithoutAPurchaseFromBilling() throws Exception {
        MainActivity main = signedInHome("ann@example.com");
        main.findViewById(R.id.buy).performClick();
        BuyActivity buy = Screens.follow(main, BuyActivity.class);
        upgradeWithoutPrices(buy);

        // A cancelled answer with no purchase, then an OK answer whose purchase has state 4.
        // Neither may count as a Stop Ads purchase.
        deliver(BillingResponseCode.USER_CANCELED, null, 0, 0);
        deliver(BillingResponseCode.OK, "devb_stop_ads_4_life", 1700000000000L, 4);
        // The pkBut button opens PayStackActivity, whose answer text is read at the end.
        buy.findViewById(R.id.pkBut).performClick();
        PayStackActivity payStack = Screens.follow(buy, PayStackActivity.class);
        main.findViewById(R.id.sync).performClick();
        upgradeWithoutPrices(Screens.follow(main, BuySyncActivity.class));
        // An already-owned answer with no purchase data must not turn the subscription on.
        deliver(BillingResponseCode.ITEM_ALREADY_OWNED, null, 0, 0);

        // PayStackActivity shows its answer as the first child of the content view.
        TextView answer = (TextView) ((ViewGroup) payStack.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(answer.getText().toString().contains("Stop Ads is not bought"));
        assertFalse(prefs().getBoolean("_pro_ver_", false));
        assertFalse(prefs().getBoolean("_pro_sync_1yr_", false));
        // A null here means nothing at all was written under the payments root.
        assertNull(cloud("devb-pym"));
    }
}
