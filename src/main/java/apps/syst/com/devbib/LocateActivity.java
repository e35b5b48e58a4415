/*
 * Builds its form in code, a text field and a button. On each tap it parses the typed reference,
 * looks the book up by its short name with spaces removed, and starts ReadBibActivity at that
 * book, chapter and verse. When the text does not match or the book is unknown, it shows an error
 * on the field and opens nothing.
 */
package apps.syst.com.devbib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Locates a passage: the user types a reference such as "John 3:16", "1 John 4" or "John.3" (the
 * book by its short name) and the reader opens there.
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
            // The lazy book group grows until a separator and a 1-3 digit chapter can follow; e.g.
            // "1 John 4:2" gives book "1 John", chapter 4 and verse 2, and "John.3" gives chapter
            // 3 with no verse.
            Matcher ref = Pattern.compile("(.+?)[\\s.]+(\\d{1,3})(?:[:.\\s]+(\\d{1,3}))?").matcher(reference.getText().toString().trim());
            // The empty string stands both for text that did not match and for a book name the
            // database lookup did not resolve.
            String bookId = ref.matches() ? SwSqliteDb.getInstance(this).getBookId(ref.group(1).replace(" ", "")) : "";
            if (bookId.isEmpty()) {
                reference.setError("Use a book abbreviation, chapter and verse, e.g. John 3:16");
                return;
            }
            Intent intent = new Intent(this, ReadBibActivity.class);
            intent.putExtra("searchbible", true);
            intent.putExtra(ReadBibActivity.BKID, Integer.parseInt(bookId));
            intent.putExtra(ReadBibActivity.CHID, Integer.parseInt(ref.group(2)));
            // With no verse given, the reader opens at verse 1.
            intent.putExtra(ReadBibActivity.VRID, ref.group(3) != null ? Integer.parseInt(ref.group(3)) : 1);
            startActivity(intent);
        });
    }
}
