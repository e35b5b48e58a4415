/*
 * Builds the list by asking the database for a quote for each day of the current year and keeping
 * only the quotes that split into exactly five %-separated fields. The first two fields form the
 * row text. The last three, parsed as numbers, become the book, chapter and verse extras for
 * ReadBibActivity.
 */
package apps.syst.com.devbib;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The verses of the day of the whole year, today's in view; tapping one opens the reader at it.
 */
public class TodayVerseListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(MainApplication.getInstance().getAppTheme(false));
        super.onCreate(savedInstanceState);
        setTitle(R.string.votd);
        ListView listView = new ListView(this);
        setContentView(listView);

        SwSqliteDb sqliteDb = SwSqliteDb.getInstance(this);
        Calendar calendar = Calendar.getInstance();
        // 365 or 366, depending on whether the current year is a leap year.
        int days = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
        List<String[]> quotes = new ArrayList<>();
        List<String> rows = new ArrayList<>();
        for (int day = 1; day <= days; day++) {
            String[] quote = sqliteDb.getQuote(day).split("%");
            // quotes and rows are added together, so a row's position in the list also indexes its
            // quote.
            if (quote.length == 5) {
                quotes.add(quote);
                rows.add(quote[0] + " - " + quote[1]);
            }
        }
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // Scrolls to today's row at index day minus 1, limited to the last row: day 40 selects
        // index 39.
        listView.setSelection(Math.min(calendar.get(Calendar.DAY_OF_YEAR), rows.size()) - 1);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String[] quote = quotes.get(position);
            Intent intent = new Intent(this, ReadBibActivity.class);
            intent.putExtra("searchbible", true);
            intent.putExtra(ReadBibActivity.BKID, Integer.parseInt(quote[2]));
            intent.putExtra(ReadBibActivity.CHID, Integer.parseInt(quote[3]));
            intent.putExtra(ReadBibActivity.VRID, Integer.parseInt(quote[4]));
            startActivity(intent);
        });
    }
}
