/*
 * Shows a fixed credits text in a TextView made in code, themed like the app's other screens, and
 * closes itself as soon as it leaves the foreground.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class CreditActivity extends AppCompatActivity {

    public TextView textView;

    @Override
    public void attachBaseContext(Context newBase) {
        try {
            super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        try {
            setTheme(MainApplication.getInstance().getAppTheme(false));
        } catch (Exception ex) {
            ClassUtils.showLogger(ex);
        }
        super.onCreate(savedInstanceState);

        // The TextView is created in code and set as the whole content view, so no layout resource
        // is involved.
        this.textView= new TextView(this);
        setContentView(textView);

        String text = "Bible reading schedule from biblica.org\n" +
        "Audio and textual bible materials from Digital Bible Platform\n" +
                "Devotional messages from dailymanna.dclm.org, openheavendaily.com, billygraham.org, joelosteen.com\n" +
                "and a host of websites which freely gave the necessary materials.\n\n" +
                "All glory to God";

        textView.setText(text);
        textView.setTextSize(19);
        textView.setTextColor(Color.GRAY);

        // Replaces the default transition into this screen with a fade.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything enables the options menu with no items; the up
        // arrow is handled in onOptionsItemSelected.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing in onPause keeps this screen out of the back stack once the user leaves it.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The up arrow closes the screen and returns to the previous activity.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }
}
