package apps.syst.com.devbib;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the screen of the other payment service (Paystack), which is not rebuilt here:
 * it takes the action "stopAds" or "dataSync", says the service is not available and records no
 * payment, so the purchase stays unpaid.
 */
public class PayStackActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(MainApplication.getInstance().getAppTheme(false));
        super.onCreate(savedInstanceState);
        String product = "dataSync".equals(getIntent().getAction()) ? "Sync Data Access" : "Stop Ads";
        setTitle("Paystack");
        TextView message = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, padding);
        message.setText("Paying with Paystack is not available. Nothing was charged: " + product + " is not bought.");
        setContentView(message);
    }
}
