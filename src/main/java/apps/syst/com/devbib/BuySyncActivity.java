/*
 * Runs the screen for buying a yearly data-sync subscription through Google Play Billing, with a
 * second button that opens PayStackActivity instead. onCreate reads the signed-in user id and a
 * Firebase root reference, then billProcessor connects the billing client. Once connected,
 * querySubscriptions fetches the price and offer token for devb_fbsync, and getPurchaseHistory
 * replays earlier purchases. New purchases arrive through onPurChaseSuccessful, which acknowledges
 * each one in handlePurchase and queues it to a background service. Both routes end in
 * onPurchasePro, which works out a one-year window, writes it to Firebase and shared preferences,
 * sets statusText and isAlreadyPurchased, and calls upDateViews to redraw the text and rewire the
 * upgrade button.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import apps.syst.com.devbib.Models.PurItem;
import apps.syst.com.devbib.services.BackGroundJobIntentService;
import apps.syst.com.devbib.utilities.InAppBillingManager;
import apps.syst.com.devbib.utilities.InAppPurchaseUpdatedListener;
import apps.syst.com.devbib.utilities.MyBillingClientStateListener;
import apps.syst.com.devbib.utilities.MyPurchasesUpdatedListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import timber.log.Timber;

/**
 * billProcessor passes this activity to MyPurchasesUpdatedListener; onPurChaseFail and
 * onPurChaseSuccessful are the InAppPurchaseUpdatedListener methods it implements.
 */
public class BuySyncActivity extends AppCompatActivity implements InAppPurchaseUpdatedListener {

    public Button upgradeButton;
    public TextView buyInfoView;
    public ClassUtils utils;

    /**
     * Formatted price of the first pricing phase of the first offer; it stays null until
     * querySubscriptions succeeds, and upDateViews concatenates it as is.
     */
    public String subscriptionPrice;
    /**
     * statusText is only set by onPurchasePro. userId comes from the "_log_userid_" preference and
     * is an empty string when nobody is signed in; the Firebase history and order writes are
     * skipped in that case.
     */
    public String statusText, userId;
    public DatabaseReference databaseRef;
    public MyBillingClientStateListener billingStateListener;
    /**
     * Set true by the connection callback and false on disconnection; getPurchaseHistory requires
     * it together with billingClient.isReady().
     */
    public boolean billingReady= false;

    private BillingClient billingClient;
    /**
     * Null until the product query returns; purchaseSubscription refuses to start the flow while
     * it is null.
     */
    private ProductDetails productDetail;
    /**
     * Chooses which of the two layouts upDateViews draws: the active-subscription state or the buy
     * offer.
     */
    private boolean isAlreadyPurchased;
    /**
     * Token of the first subscription offer; it is sent together with productDetail when the
     * billing flow is launched.
     */
    private String offerToken;

    /**
     * Gets the shared billing client from InAppBillingManager and starts a connection; the first
     * runnable runs when the service connects, the second when it disconnects.
     */
    private void billProcessor() {
        billingClient = InAppBillingManager.getInstance(this, new MyPurchasesUpdatedListener(this));

        billingStateListener = new MyBillingClientStateListener(()->{
                billingReady = true;
                // The feature check runs before any query: on a non-OK code the user sees a toast,
                // the activity finishes and no product or history request is made.
                final int responseCode = billingClient.isFeatureSupported("fff").getResponseCode();
                if(responseCode != BillingClient.BillingResponseCode.OK) {
                    utils.showToast("In-app purchase is not supported. Check your Google play app for payment options");
                    finish();
                    return;
                }
                // Both requests are made here, after the connection reports ready, because each
                // needs a connected client.
                querySubscriptions();
                getPurchaseHistory();
            },
            ()->{
                // Clearing the flag makes getPurchaseHistory do nothing until the service connects
                // again.
                billingReady = false;
                utils.showToast("Oops...  In-App billing service is unavailable, check your internet connection");
            });

        // startConnection is asynchronous, so neither runnable has run when onCreate carries on.
        billingClient.startConnection(billingStateListener);
    }

    /**
     * Asks for subscription purchase history. Each record whose first product is devb_fbsync is
     * copied to Firebase under devb-pym-hist, and counts as purchased if
     * ClassUtils.isPurchaseTimeExpired says its time has not expired.
     */
    private void getPurchaseHistory() {
        ClassUtils.showLogger("getPurchaseHistory() entered");
        // The lambda below must change these values, and Java only lets a lambda capture
        // effectively final locals, so each value is held in an AtomicReference.
        AtomicReference<Boolean> isPurchased = new AtomicReference<>(false);
        AtomicReference<Long> latestPurchaseTime = new AtomicReference<>(0L);
        if(billingReady && billingClient.isReady()) {
            PurchaseHistoryResponseListener purchaseHistoryResponseListener =
                    (billingResult, purchaseHistoryRecordList) -> {
                        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            ClassUtils.showLogger("getPurchaseHistory() purchaseHistoryRecords: " + purchaseHistoryRecordList);
                            if(purchaseHistoryRecordList != null && !purchaseHistoryRecordList.isEmpty()) {
                                for(PurchaseHistoryRecord record: purchaseHistoryRecordList) {
                                    if ("devb_fbsync".equals(record.getProducts().get(0))) {
                                        if (!ClassUtils.isPurchaseTimeExpired(record.getPurchaseTime())) {
                                            // Records are visited in list order, so
                                            // latestPurchaseTime ends as the time of the last
                                            // unexpired matching record in that order, not
                                            // necessarily the largest time.
                                            isPurchased.set(true);
                                            latestPurchaseTime.set(record.getPurchaseTime());
                                        }
                                        // Writes only for a signed-in user. The key ends in the
                                        // purchase time in milliseconds, so replaying the same
                                        // record overwrites its entry instead of adding a new one.
                                        if (!userId.equals("")) {
                                            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
                                            HashMap<String, Object> pushValues = new HashMap<>();

                                            pushValues.put("token", record.getPurchaseToken());
                                            pushValues.put("time", formatDate.format(new Date(record.getPurchaseTime())));
                                            pushValues.put("qty", record.getQuantity());

                                            Map<String, Object> childUpdates = new HashMap<>();
                                            childUpdates.put("/devb-pym-hist/sync/" + record.getProducts().get(0) + "/" + userId + "/" + record.getPurchaseTime(), pushValues);
                                            databaseRef.updateChildren(childUpdates, (error, ref) ->
                                            {
                                                if (error != null) {
                                                    ClassUtils.showLogger(error.toString());
                                                }
                                            });
                                        }
                                    }
                                }
                                // onPurchasePro is called once, after the loop, and only when at
                                // least one matching record was unexpired.
                                if (isPurchased.get()) {
                                    onPurchasePro(latestPurchaseTime.get());
                                }
                            }
                        } else {
                            ClassUtils.showLogger("getPurchaseHistory failed with errorCode: " + billingResult.getResponseCode());
                        }
                    };

            // SUBS limits the history to subscription purchases.
            QueryPurchaseHistoryParams params = QueryPurchaseHistoryParams.newBuilder()
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build();
            billingClient.queryPurchaseHistoryAsync(params, purchaseHistoryResponseListener);
        }
    }

    /**
     * Only a purchase that is PURCHASED and not yet acknowledged is processed: it is acknowledged,
     * granted and stored under devb-pym. Pending or already acknowledged purchases are left
     * untouched.
     */
    private void handlePurchase(Purchase purchase) {

        // A failed acknowledgement is only logged; nothing here retries it.
        AcknowledgePurchaseResponseListener responseListener = billingResult -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                ClassUtils.showLogger("Purchase acknowledged failed: respCode: " + billingResult.getResponseCode()+"\t"+purchase);
            }
        };

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            billingClient.acknowledgePurchase(acknowledgeParams, responseListener);
            // The grant runs right after the acknowledgement request is sent, not in its callback,
            // so it does not wait for the acknowledgement result.
            onPurchasePro(purchase.getPurchaseTime());
            if (!userId.equals("")) {
                HashMap<String, Object> childVal = new HashMap<>();
                childVal.put("trId", purchase.getOrderId());
                childVal.put("token", purchase.getPurchaseToken());
                childVal.put("time", purchase.getPurchaseTime());
                Map<String, Object> childUpdates = new HashMap<>();
                // Path is product id, then user id, then purchase time, so each purchase time gets
                // its own entry for this user.
                childUpdates.put("/devb-pym/sync/" + purchase.getProducts().get(0) + "/" + userId + "/" + purchase.getPurchaseTime(), childVal);
                databaseRef.updateChildren(childUpdates, (error, reference) ->
                {
                    if (error != null) {
                        ClassUtils.showLogger(error.toString());
                    }
                });
            }
        }
    }

    /**
     * Works out the subscription window as the purchase time plus one calendar year. If that end
     * is still in the future, it writes the paid flag, dates, uPkSync and syn under
     * devba-users/<userId> and the matching preferences. Otherwise it clears the paid flag and end
     * date.
     */
    private void onPurchasePro(Long purchaseTime) {
        ClassUtils.showLogger("onPurchasePro() Entered!!: " + purchaseTime);
        String purTime = String.valueOf(purchaseTime);
        try {
            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
            Calendar startDate = Calendar.getInstance();
            ClassUtils.showLogger("PurTime: " + purTime);
            Date date = new Date(purchaseTime);
            String output = formatDate.format(date);
            startDate.setTime(date);
            startDate.add(Calendar.YEAR, 1);
            ClassUtils.showLogger("PurTime: " + output + "\n");
            // Worked case: a purchase 11 months ago ends one month from now and takes this branch;
            // one made 13 months ago ended a month ago and takes the else branch.
            if (startDate.getTime().after(new Date())) {
                String output2 = formatDate.format(startDate.getTime());
                ClassUtils.showLogger("EndTime: " + output2 + "\n");
                databaseRef.child("devba-users").child(userId).child("uIsPaidSync1yr").setValue(true);
                databaseRef.child("devba-users").child(userId).child("uSyncStartDate").setValue(output);
                databaseRef.child("devba-users").child(userId).child("uSyncEndDate").setValue(output2);
                databaseRef.child("devba-users").child(userId).child("uPkSync").setValue("0");
                databaseRef.child("devba-users").child(userId).child("syn").setValue(1);
                utils.saveStrSharedPref("_sync_pur_time_", output);
                utils.saveStrSharedPref("_sync_end_time_", output2);
                utils.saveBoolSharedPref("_pro_sync_1yr_", true);
                // Once the subscription is active, the alternative payment button is hidden.
                findViewById(R.id.pkBut).setVisibility(View.GONE);
                utils.saveBoolSharedPref("_app_sync_", true);
                statusText  = "Subscription Status: Active\n\nStart Date: "+output+"\n\nExpiry Date: "+output2;
                isAlreadyPurchased = true;
            } else {
                databaseRef.child("devba-users").child(userId).child("uIsPaidSync1yr").setValue(false);
                databaseRef.child("devba-users").child(userId).child("uSyncStartDate").setValue(output);
                databaseRef.child("devba-users").child(userId).child("uSyncEndDate").setValue("");
                utils.saveStrSharedPref("_sync_pur_time_", output);
                utils.saveStrSharedPref("_sync_end_time_", "");
                utils.saveBoolSharedPref("_pro_sync_1yr_", false);
                statusText  = "Subscription Status: Active\n\nStart Date: "+output+"\n\nExpiry Date: ";
                isAlreadyPurchased = false;
            }
        } catch (Exception ex) {
            // Any exception is only logged; the method still saves _chkfire_ and refreshes the
            // views below.
            ClassUtils.showLogger(ex);
        }
        utils.saveBoolSharedPref("_chkfire_", true);
        upDateViews();
    }

    /**
     * Launches the Play purchase screen for the one queried product with its offer token; this
     * needs querySubscriptions to have filled productDetail first.
     */
    private void purchaseSubscription(){
        if (productDetail == null) {
            utils.showToast("Oops...  In-App billing service is unavailable, check your internet connection");
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetail)
                .setOfferToken(offerToken)
                .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        if(billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            ClassUtils.showLogger("Can't launch billing flow!  " +
                    "Why?  Reason: " + billingResult.getDebugMessage() + "("+billingResult.getResponseCode()+")");
            // On response code -1, the listener gets a new on-connected runnable that marks
            // billing ready and calls this method again, and then a new connection is started with
            // it.
            if(billingResult.getResponseCode() == -1){
                Runnable onConnected = () -> {
                    billingReady = true;
                    purchaseSubscription();
                };
                billingStateListener.setOnServiceConnected(onConnected);
                billingClient.startConnection(billingStateListener);
            }
        }
    }

    private void querySubscriptions() {
        ClassUtils.showLogger("querySubscriptions() entered");

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("devb_fbsync")
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // Only the first returned product, its first offer and that offer's first pricing phase
        // are used. The shown price and the offer token come from the same offer, so the button
        // buys the price it shows.
        ProductDetailsResponseListener productDetailsResponseListener = (billingResult, productDetailsList) -> {
            // check billingResult
            // process returned productDetailsList
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetailsList.isEmpty()) {
                productDetail = productDetailsList.get(0);
                ClassUtils.showLogger(productDetail.toString());
                subscriptionPrice = productDetail
                        .getSubscriptionOfferDetails()
                        .get(0)
                        .getPricingPhases()
                        .getPricingPhaseList().get(0)
                        .getFormattedPrice();

                offerToken = productDetail
                        .getSubscriptionOfferDetails()
                        .get(0)
                        .getOfferToken();
                // Redraws so the fetched price appears in the offer text.
                upDateViews();
            }
        };

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,  productDetailsResponseListener);
    }

    /**
     * Re-finds buyInfoView on each call and draws one of two states depending on
     * isAlreadyPurchased; the click listener is replaced each time.
     */
    private void upDateViews() {
        buyInfoView = findViewById(R.id.buyInfo);
        // Active state: shows statusText, hides the alternative payment button and turns the
        // upgrade button into one that just closes the screen.
        if (isAlreadyPurchased) {
            utils.showToast("Great!. You can now sync data across devices");
            buyInfoView.setText(statusText);
            upgradeButton.setText("BACK HOME");
            findViewById(R.id.pkBut).setVisibility(View.GONE);
            upgradeButton.setEnabled(true);
            upgradeButton.setOnClickListener((buttonView) -> finish());
        } else {
            // Not yet purchased: the button starts the purchase, and a price line is added after
            // the buysync string.
            upgradeButton.setOnClickListener((buttonView) -> purchaseSubscription());
            String baseString = getString(R.string.buysync);
            String amountString = "\n\n"+"Unlock for just "+subscriptionPrice;
            String combineString = baseString+amountString;
            SpannableString stringColor = new SpannableString(combineString);
            // The color span covers exactly the added price line: indexOf gives its start, so a
            // 40-character base gives a span from 40 to 40 plus the line's length. The color value
            // is -65536.
            stringColor.setSpan(new ForegroundColorSpan(-65536),
                    combineString.indexOf(amountString),
                    combineString.indexOf(amountString)+amountString.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            buyInfoView.setText(stringColor);
        }
    }

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception e) {
            return;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The theme is set before super.onCreate and setContentView so it applies to the
            // inflated layout; a failure only logs and keeps the default theme.
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_page);

        utils = ClassUtils.getInstance(this);
        userId = ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "");
        databaseRef = FirebaseDatabase.getInstance().getReference();

        billProcessor();

        upgradeButton = findViewById(R.id.upgBut);

        // The "_disable_payst_" preference hides the alternative payment button from the start.
        if(ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_disable_payst_", false)){
            findViewById(R.id.pkBut).setVisibility(View.GONE);
        }

        // With a network, the screen closes after either opening PayStackActivity with action
        // "dataSync" (signed-in user) or showing the sign-in snackbar. Without a network it stays
        // open and shows a snackbar.
        findViewById(R.id.pkBut).setOnClickListener(v -> {
            if(utils.isNetworkAvailable()){
                if(!ClassUtils.getSharedPref(getApplicationContext()).getString("_log_userid_", "").equals("")){
                    Intent paystackIntent = new Intent(BuySyncActivity.this, PayStackActivity.class);
                    paystackIntent.setAction("dataSync");
                    startActivity(paystackIntent);
                }else {
                    utils.showSnack("Sign in Required. Login below and retry", upgradeButton);
                }
                finish();
            }else{
                utils.showSnack("No Internet Connection Found. Check Internet Setting", upgradeButton);
            }
        });
    }
    @Override
    public void onPurChaseFail(int code, String message) {
        // A failed purchase is only logged; the screen is not changed.
        Timber.e("%s%s", code, message);
    }

    @Override
    public void onPurChaseSuccessful(List<Purchase> purchases) {

        // One intent is reused: each loop pass overwrites its "pur" extra with the current
        // purchase and then enqueues it, so every purchase is sent to the service.
        Intent workerIntent  = new Intent(this, BackGroundJobIntentService.class);
        workerIntent.setAction("_post_tran_");
        for (Purchase p : purchases) {
            ClassUtils.showLogger(p.toString());
            handlePurchase(p);
            workerIntent.putExtra("pur", new PurItem(p));
            BackGroundJobIntentService.enqueueWork(this, workerIntent);
        }
    }
    @Override
    public void onResume() {
        // Redraws whenever the screen comes back to the front, so state set while it was away is
        // shown.
        upDateViews();
        super.onResume();
    }
}
