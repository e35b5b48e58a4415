/*
 * Binds one DailyModel row into a card with a date and a text line. setData picks the display by
 * model.getPage(): page 0 splits the text on commas and turns the first three parts into links to
 * DbrActivity, page 1 makes the card open DevotionalActivity for the row's table and number, and
 * other pages show the text plain or upper-cased. Click handlers read the model stored by setData,
 * so setData must run before any click.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.DailyModel;

import java.util.Locale;

public class DailyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public Context context;
    public CardView cardView;
    public TextView dateView, textView;
    public int page = 0;
    public String text = "";
    public ClassUtils utils;
    public SwSqliteDb database;
    public DailyModel model;

    public DailyViewHolder(View view, Context context) {
        super(view);

        this.context = context;

        cardView = view.findViewById(R.id.cardView);
        dateView = view.findViewById(R.id.dt);
        textView = view.findViewById(R.id.dtxt);
        utils = ClassUtils.getInstance(context);
        database = SwSqliteDb.getInstance(this.context);
    }

    /**
     * Appends each part, then spans the last parts[i].length() characters; for {"Gen1"," Ps2","
     * Mt3"} the spans are 0–4, 6–10 and 12–16. Fewer than three parts throws
     * ArrayIndexOutOfBoundsException, which setData catches; parts past the third are dropped.
     */
    private void customTextView(TextView view, final String[] parts) {

        SpannableStringBuilder spanTxt = new SpannableStringBuilder("");

        spanTxt.append(parts[0]);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                linkClick(parts[0]);
            }
        }, spanTxt.length() - parts[0].length(), spanTxt.length(), 0);
        spanTxt.append(", ");
        spanTxt.append(parts[1]);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                linkClick(parts[1]);
            }
        }, spanTxt.length() - parts[1].length(), spanTxt.length(), 0);
        spanTxt.append(", ");
        spanTxt.append(parts[2]);
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

                linkClick(parts[2]);
            }
        }, spanTxt.length() - parts[2].length(), spanTxt.length(), 0);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    private void linkClick(String oref) {
        this.utils.clickSound();
        Intent intent = new Intent(this.context, DbrActivity.class);
        intent.addFlags(71303168);
        // Hyphens are padded with spaces, so "Gen1-3" is passed as "Gen1 - 3"; the leading space
        // left by the split stays in the reference.
        intent.putExtra(DbrActivity.EXTRA_DBR, oref.replace("-", " - "));
        intent.putExtra(DbrActivity.EXTRA_DBR_DATE, this.model.getThisDate());
        context.startActivity(intent);
    }

    @Override
    public void onClick(View view) {

        this.utils.clickSound();
        switch (view.getId()) {
            case R.id.cardView:
                try {
                    if (this.page == 1) {
                        Intent intent = new Intent(this.context, DevotionalActivity.class);
                        intent.putExtra(DevotionalActivity.EXTRA_DEV_TB, this.model.getTable());
                        // A non-numeric number throws NumberFormatException, which is caught so
                        // the tap opens nothing.
                        intent.putExtra(DevotionalActivity.EXTRA_DEV_ID, Integer.parseInt(this.model.getDno()));
                        intent.addFlags(71303168);
                        this.context.startActivity(intent);
                    }
                } catch (NumberFormatException nfe) {
                }
        }
    }

    public void setData(DailyModel model) {

        this.model = model;
        cardView.setOnClickListener(DailyViewHolder.this);

        dateView.setText(model.getDate());
        this.page = model.getPage();

        // Page 0 rows hold a reading list; a text without commas is shown as plain text with no
        // links.
        if (this.page == 0) {
            if (model.getDtxt().contains(",")) {
                String dtTxtParts[] = model.getDtxt().split(",");

                try {
                    customTextView(textView, dtTxtParts);
                } catch (Exception ex) {
                    text = model.getDtxt();
                    textView.setText(model.getDtxt());
                }
            } else textView.setText(model.getDtxt());

            // text always ends up as the raw text, whether or not the links were built.
            text = model.getDtxt();
        } else {
            if (this.model != null && this.model.getTable() != null) {
                // Rows from the bookmarks table show "Bookmarked" in place of the date.
                if (this.model.getTable().equals("swdev_bkm")) dateView.setText("Bookmarked");
            }
            // Page 2 keeps the text's case; any other non-zero page is upper-cased using the
            // device locale.
            if(page == 2) {
                textView.setText(model.getDtxt());
            } else textView.setText(model.getDtxt().toUpperCase(Locale.getDefault()));
        }
    }
}
