/*
 * Runs the purchase screen for a one-time in-app product that removes ads, using Google Play
 * Billing and recording purchases in Firebase Realtime Database. onCreate reads the signed-in user
 * id and calls billProcessor to connect the billing client. Once connected, queryProduct loads the
 * product's details and price, and getPurchaseHistory looks for an earlier purchase of the same
 * product. Both callbacks call upDateViews, which binds the upgrade button either to
 * purchaseProduct or, once proPurchased is set, to an app restart. New purchases reach
 * onPurChaseSuccessful, which handles each one and queues a background job for it, and onStop
 * closes the billing client.
 */
package apps.syst.com.devbib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class BuyActivity extends AppCompatActivity implements InAppPurchaseUpdatedListener {
    /**
     * Root reference of the Realtime Database; every write below goes through paths or children
     * built from it.
     */
    public DatabaseReference database;
    public ClassUtils utils;
    public Button upgradeButton;
    /**
     * Empty string when no user is stored; each Firebase write in this class is skipped in that
     * case.
     */
    public String userId;
    /**
     * Stays null until the product details callback in queryProduct sets it from the one-time
     * offer.
     */
    public String formattedPrice = null;
    /**
     * Set true by the connected runnable and false by the failure runnable; getPurchaseHistory
     * returns early unless it is true.
     */
    public boolean billingReady = false;
    /**
     * Chooses which branch upDateViews takes: restart the app when true, start a purchase when
     * false.
     */
    public boolean proPurchased = false;
    public TextView infoView;
    private BillingClient billingClient;
    /**
     * First result of queryProduct; purchaseProduct refuses to start the billing flow while this
     * is null.
     */
    private ProductDetails productDetail;
    /**
     * Kept so purchaseProduct can replace its connected runnable and reuse it to reconnect;
     * closeBillingClient clears it.
     */
    private MyBillingClientStateListener myBillingClientStateListener;


    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump so inflated views pass through its interceptors;
        // any exception from wrapping is swallowed.
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme and night mode must be applied before super.onCreate and setContentView so the
        // layout inflates with them; a failure here is only logged.
        try {
            setTheme(MainApplication.getInstance().getAppTheme(false));
            if (MainApplication.getInstance().isNightModeEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.buy_page);

        utils = ClassUtils.getInstance(this);
        upgradeButton = findViewById(R.id.upgBut);
        // An empty default means "not signed in" to every userId check in this class.
        userId = ClassUtils.getSharedPref(this).getString("_log_userid_", "");
        database = FirebaseDatabase.getInstance().getReference();

        // Starts the asynchronous billing connection; price and history arrive later through
        // callbacks that call upDateViews.
        billProcessor();
        // A stored preference flag hides the alternative payment button entirely.
        if (ClassUtils.getSharedPref(getApplicationContext()).getBoolean("_disable_payst_", false)) {
            findViewById(R.id.pkBut).setVisibility(View.GONE);
        }

        // Requires a network first. With no network it shows a message and stays open; otherwise
        // the activity finishes whether or not the user was signed in and PayStackActivity was
        // started.
        findViewById(R.id.pkBut).setOnClickListener(v -> {
            if (utils.isNetworkAvailable()) {
                if (!userId.equals("")) {
                    Intent intent1 = new Intent(BuyActivity.this, PayStackActivity.class);
                    intent1.setAction("stopAds");
                    startActivity(intent1);
                } else {
                    utils.showSnack("Sign in Required. Login below and retry", upgradeButton);
                }
                finish();
            } else {
                utils.showSnack("No Internet Connection Found. Check Internet Setting", upgradeButton);
            }
        });
    }

    // initial billing process
    private void billProcessor() {
        // Gets the billing client from InAppBillingManager, passing this activity as the
        // InAppPurchaseUpdatedListener so purchase results come back to onPurChaseSuccessful and
        // onPurChaseFail.
        billingClient = InAppBillingManager.getInstance(BuyActivity.this, new MyPurchasesUpdatedListener(this));

        Runnable onConnectedRun = () -> {
            billingReady = true;
            // If the billing client reports this feature as not OK, the screen shows a message and
            // closes before any product or history query is made.
            int responseCode = billingClient.isFeatureSupported("fff").getResponseCode();
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                utils.showToast("In-app purchase is not supported. Check your Google play app for payment options");
                finish();
                return;
            }
            // Both queries need a connected client, so they are issued only from this callback.
            queryProduct();
            getPurchaseHistory();
        };

        Runnable onFailedConnectRun = () -> {
            billingReady = false;
            utils.showToast("Oops...  In-App billing service is unavailable, check your internet connection");
        };

        // start the connection after initializing the billing client
        myBillingClientStateListener = new MyBillingClientStateListener(onConnectedRun, onFailedConnectRun);
        // The listener runs onConnectedRun or onFailedConnectRun depending on the connection
        // outcome.
        billingClient.startConnection(myBillingClientStateListener);
    }

    private void closeBillingClient() {
        // Closes the shared billing client held by InAppBillingManager and drops the state
        // listener, so later reconnect attempts need a new connection setup.
        InAppBillingManager.close();
        myBillingClientStateListener = null;
    }

    @Override
    public void onPurChaseSuccessful(List<Purchase> purchases) {
        // One intent is reused for every purchase; the "pur" extra is overwritten with the current
        // purchase before each enqueueWork call.
        Intent backgroundIntent = new Intent(BuyActivity.this, BackGroundJobIntentService.class);
        backgroundIntent.setAction("_post_tran_");
        for (Purchase purchase : purchases) {
            ClassUtils.showLogger(purchase.toString());
            handlePurchase(purchase);

            backgroundIntent.putExtra("pur", new PurItem(purchase));
            BackGroundJobIntentService.enqueueWork(BuyActivity.this, backgroundIntent);
        }
    }

    @Override
    public void onPurChaseFail(int code, String message) {
        // Failures are only logged; the screen and its state are left unchanged.
        Timber.e("%s%s", code, message);
    }

    private void handlePurchase(Purchase purchase) {
        // The acknowledgement callback only logs; its result does not affect whether the purchase
        // is granted below.
        final AcknowledgePurchaseResponseListener listener = billingResult -> {
            int respCode = billingResult.getResponseCode();
            String logStr;
            if (respCode == BillingClient.BillingResponseCode.OK) {
                logStr = "Purchase acknowledged: " + purchase;
            } else {
                logStr = "Purchase acknowledged failed: respCode: " + respCode + "\t" + purchase;
            }
            ClassUtils.showLogger(logStr);
        };

        // Only PURCHASED purchases grant the product; other states such as pending are ignored
        // here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            // Acknowledgement is sent once, for purchases not yet acknowledged; onPurchasePro runs
            // right after the request, without waiting for its result.
            if (!purchase.isAcknowledged()) {
                final AcknowledgePurchaseParams params =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(params, listener);
            }
            onPurchasePro();
            if (!userId.equals("")) {
                Map<String, Object> map = new HashMap<>();
                map.put("trId", purchase.getOrderId());
                map.put("token", purchase.getPurchaseToken());
                map.put("time", purchase.getPurchaseTime());

                Map<String, Object> childUpdates = new HashMap<>();
                // Keyed by first product id, user and purchase time, e.g. product
                // devb_stop_ads_4_life, user u1, time 1700000000000 gives
                // /devb-pym/ads/devb_stop_ads_4_life/u1/1700000000000.
                childUpdates.put("/devb-pym/ads/" + purchase.getProducts().get(0) + "/" + userId + "/" + purchase.getPurchaseTime(), map);
                database.updateChildren(childUpdates, (databaseError, databaseReference) -> {
                    if (databaseError != null) {
                        ClassUtils.showLogger(databaseError.toString());
                    }
                });
            }
        }

    }

    /**
     * Restores the product for users who bought it before; it returns without querying unless both
     * this class's flag and the client say the connection is ready.
     */
    public void getPurchaseHistory() {
        ClassUtils.showLogger("getPurchaseHistory() entered");
        if (!billingReady || !billingClient.isReady()) {
            return;
        }

        // Query purchase history.
        PurchaseHistoryResponseListener purchaseHistoryResponseListener = (billingResult, purchaseHistoryRecords) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                ClassUtils.showLogger("getPurchaseHistory() purchaseHistoryRecords: " + purchaseHistoryRecords);
                if (purchaseHistoryRecords != null && !purchaseHistoryRecords.isEmpty()) {
                    for (PurchaseHistoryRecord pur : purchaseHistoryRecords
                    ) {
                        // Only records whose first product id matches the stop-ads product count;
                        // any other record is ignored.
                        if ("devb_stop_ads_4_life".equals(pur.getProducts().get(0))) {
                            proPurchased = true;

                            // onPurchasePro calls finish(), but finish only schedules closing, so
                            // the rest of this loop body, including upDateViews, still runs.
                            onPurchasePro();
                            if (!userId.equals("")) {
                                String pattern = "yyyy-MM-dd hh:mm:ss";
                                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);

                                Map<String, Object> map = new HashMap<>();
                                map.put("token", pur.getPurchaseToken());
                                // Unlike handlePurchase, which stores raw milliseconds, history
                                // entries store the time as a formatted string under a separate
                                // /devb-pym-hist path.
                                map.put("time", format.format(new Date(pur.getPurchaseTime())));
                                map.put("qty", pur.getQuantity());

                                Map<String, Object> childUpdates = new HashMap<>();
                                childUpdates.put("/devb-pym-hist/ads/" + pur.getProducts().get(0) + "/" + userId + "/" + pur.getPurchaseTime(), map);
                                database.updateChildren(childUpdates, (databaseError, databaseReference) -> {
                                    if (databaseError != null) {
                                        ClassUtils.showLogger("getPurchaseHistory() dbError: " + databaseError);
                                    }
                                });
                            }
                            upDateViews();
                        }
                    }
                }
            } else {
                ClassUtils.showLogger("getPurchaseHistory failed with errorCode: " + billingResult.getResponseCode());
            }

        };
        final QueryPurchaseHistoryParams queryPurchaseHistoryParams =
                QueryPurchaseHistoryParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();
        // The listener above runs asynchronously once Google Play returns the history.
        billingClient.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, purchaseHistoryResponseListener);

    }

    /**
     * Grants the product: it sets the in-memory flag and the "_pro_ver_" preference, and for a
     * signed-in user it marks the database user node as paid. It then hides the alternative
     * payment button, sets "_chkfire_", shows a toast and finishes the activity.
     */
    private void onPurchasePro() {
        proPurchased = true;
        utils.saveBoolSharedPref("_pro_ver_", true);
        if (!userId.equals("")) {
            database.child("devba-users").child(userId).child("uIsPaid").setValue(Boolean.TRUE);
            database.child("devba-users").child(userId).child("uPkAds").setValue("0");
        }
        findViewById(R.id.pkBut).setVisibility(View.GONE);
        utils.saveBoolSharedPref("_chkfire_", true);
        utils.showToast("Stop Ads License Purchase Successful");
        finish();
    }

    /**
     * Starts the Google Play purchase flow for the single product loaded by queryProduct.
     */
    private void purchaseProduct() {
        if (productDetail == null) {
            utils.showToast("Oops...  In-App billing service is unavailable, check your internet connection");
            return;
        }
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetail)
                        .build()
        );

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        // Launch the billing flow
        BillingResult billingResult = billingClient.launchBillingFlow(this, billingFlowParams);
        // Failures other than a disconnect are only logged. On SERVICE_DISCONNECTED it reconnects
        // with a runnable that calls purchaseProduct again, so the retry repeats as long as
        // launches keep reporting a disconnect.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            String debugMsg = "Can't launch billing flow!  Why?  Reason: " + billingResult.getDebugMessage() + "(" + billingResult.getResponseCode() + ")";
            ClassUtils.showLogger(debugMsg);
            // if service is disconnected try reconnecting and retry
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                Runnable onConnectedRun = () -> {
                    billingReady = true;
                    purchaseProduct();
                };
                myBillingClientStateListener.setOnServiceConnected(onConnectedRun);
                billingClient.startConnection(myBillingClientStateListener);
            }
        }

    }

    /**
     * Asks for details of exactly one INAPP product id; the callback keeps only the first entry
     * and ignores errors and empty results.
     */
    private void queryProduct() {
        ClassUtils.showLogger("queryProduct() entered");
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId("devb_stop_ads_4_life")
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
        );

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = (billingResult, productDetails) -> {
            // check billingResult
            // process returned productDetailsList
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && !productDetails.isEmpty()) {
                productDetail = productDetails.get(0);
                ClassUtils.showLogger(productDetail.toString());
                // One-time offer details apply because the product is queried as INAPP; this price
                // is what upDateViews shows.
                formattedPrice = productDetail.getOneTimePurchaseOfferDetails().getFormattedPrice();
                upDateViews();
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }


    private void upDateViews() {
        getString(R.string.buy1);
        // After a purchase the button becomes "Activate". Clicking it waits 2000 ms, schedules
        // SplashScreenActivity through AlarmManager 1000 ms ahead, then exits the process so the
        // app restarts with the new preferences.
        if (proPurchased) {
            utils.showToast("Stop Ads License Purchase Successful");
            upgradeButton.setText("Activate");
            upgradeButton.setEnabled(true);
            upgradeButton.setOnClickListener(v -> {
                utils.showToast("Reloading App......");
                try {
                    // restart the app through the splash screen shortly after exiting
                    new Handler().postDelayed(() -> {
                        Intent intent = new Intent(getApplicationContext(), SplashScreenActivity.class);
                        // Request code 24680 with FLAG_CANCEL_CURRENT replaces any earlier pending
                        // intent with the same code; FLAG_IMMUTABLE is required by newer Android
                        // versions for pending intents.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 24680, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
                        System.exit(0);
                    }, 2000);
                } catch (Exception e) {
                    Timber.e(e);
                }
            });
        } else {
            // Rebinding on every refresh keeps the button pointing to the purchase flow until
            // proPurchased becomes true.
            upgradeButton.setOnClickListener(v -> purchaseProduct());
        }

        infoView = findViewById(R.id.buyInfo);
        String buyString = getString(R.string.buy2);
        buyString += "\n\nUnlock for just " + formattedPrice;
        Spannable tSpan = new SpannableString(buyString);
        // Colours only the appended price line red. For example, if buy2 is "Go pro" (6 chars) and
        // the price is "$1.99", the suffix is 23 chars and the span covers 6 to 29.
        tSpan.setSpan(new ForegroundColorSpan(Color.RED), buyString.indexOf("\n\nUnlock for just " + formattedPrice), buyString.indexOf("\n\nUnlock for just " + formattedPrice) + ("\n\nUnlock for just " + formattedPrice).length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        infoView.setText(tSpan);
    }

    @Override
    public void onResume() {
        // Refreshes the button and price text each time the screen returns to the foreground,
        // before super.onResume.
        upDateViews();
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The billing client is closed whenever the activity stops, not only when it is destroyed.
        closeBillingClient();
    }
}
