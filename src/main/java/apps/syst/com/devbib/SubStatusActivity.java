/*
 * Shows the saved sync subscription state from shared preferences: a status label, formatted
 * purchase and end dates, and which cancellation text applies. An upgrade button leads to
 * BuySyncActivity when no subscription is active.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SubStatusActivity extends AppCompatActivity{
    public TextView activeStatusView, purchaseDateView, endDateView, cancelSubView;
    public Button upgradeButton;

    /**
     * Parses a stored time such as yyyy-MM-dd hh:mm:ss and reformats it for display; if parsing
     * fails, the stored text is shown unchanged. The hh pattern reads hours as 01 to 12.
     */
    private String formatDate(String sync_pur_date){
        try {
            Date dateObj = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US).parse(sync_pur_date);
            return new SimpleDateFormat("EE MMM dd, yyyy hh:mm a", Locale.US).format(dateObj);
        } catch (Exception e) {
            ClassUtils.showLogger(e);
        }
        return sync_pur_date;
    }

    /**
     * Wraps the base context with ViewPump so inflated views pass through its interceptors; if
     * wrapping throws, the exception is dropped.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        try{
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception ignored){
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
       // The theme is set before super.onCreate and setContentView so the inflated views use it.
       try{
           setTheme(MainApplication.getInstance().getAppTheme(false));
       }catch(Exception e){
           ClassUtils.showLogger(e);
       }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_status);
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e){
            e.printStackTrace();
        }

        activeStatusView = findViewById(R.id.atv);
        purchaseDateView = findViewById(R.id.sstv);
        endDateView = findViewById(R.id.setv);
        cancelSubView = findViewById(R.id.can_sub_txt);
        upgradeButton = findViewById(R.id.upgBut);


        boolean subStatus = ClassUtils.getSharedPref(this).getBoolean("_pro_sync_1yr_", false);
        String sync_pur_date = ClassUtils.getSharedPref(this).getString("_sync_pur_time_", "");
        String sync_end_date = ClassUtils.getSharedPref(this).getString("_sync_end_time_", "");

        // Active wins; otherwise an empty end time means there was never a subscription, and a
        // stored one means it has lapsed.
        activeStatusView.setText(subStatus ? "ACTIVE" : sync_end_date.equals("") ? "NO SUBSCRIPTION" : "EXPIRED");
        // Both dates show NIL whenever the end time is empty, even if a purchase time is stored.
        purchaseDateView.setText(sync_end_date.equals("") ? "NIL" : formatDate(sync_pur_date));
        endDateView.setText(sync_end_date.equals("") ? "NIL" : formatDate(sync_end_date));
        // A missing value defaults to 0, which selects the Google cancellation text.
        boolean isGBill = ClassUtils.getSharedPref(this).getString("_pystk_sync_", "0").equals("0");
        cancelSubView.setText(getText(isGBill? R.string.cancel_google_subsc: R.string.cancel_paystk_subsc));

        // With an active subscription there is nothing to upgrade, so the button is hidden and
        // gets no listener.
        if(subStatus){
            upgradeButton.setVisibility(View.GONE);
        } else {
            upgradeButton.setOnClickListener(v -> {
                    startActivity(new Intent(SubStatusActivity.this, BuySyncActivity.class));
                    finish();
            });
        }
    }
}
