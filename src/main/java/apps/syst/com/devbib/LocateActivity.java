package apps.syst.com.devbib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Locates a passage: the user types a reference such as "John 3:16" or "John.3" and the reader
 * opens there.
 */
public class LocateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(MainApplication.getInstance().getAppTheme(false));
        super.onCreate(savedInstanceState);
        setTitle("Locate");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        EditText reference = new EditText(this);
        reference.setHint("Reference, e.g. John 3:16");
        reference.setSingleLine();
        Button go = new Button(this);
        go.setText("Go");
        layout.addView(reference);
        layout.addView(go);
        setContentView(layout);

        go.setOnClickListener(v -> {
            String[] parts = reference.getText().toString().trim().replaceAll("[\\s:]+", ".").split("\\.");
            String bookId = parts.length > 1 ? SwSqliteDb.getInstance(this).getBookId(parts[0]) : "";
            if (bookId.isEmpty()) {
                reference.setError("Use a book abbreviation, chapter and verse, e.g. John 3:16");
                return;
            }
            Intent intent = new Intent(this, ReadBibActivity.class);
            intent.putExtra("searchbible", true);
            intent.putExtra(ReadBibActivity.BKID, Integer.parseInt(bookId));
            intent.putExtra(ReadBibActivity.CHID, Integer.parseInt(parts[1]));
            intent.putExtra(ReadBibActivity.VRID, parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
            startActivity(intent);
        });
    }
}
