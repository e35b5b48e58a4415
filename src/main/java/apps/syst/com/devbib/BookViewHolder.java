/*
 * Holds one book row's views: the constructor finds the card and verse text views and gets the
 * shared ClassUtils and SwSqliteDb instances for its context. setData only keeps the BooksModel;
 * nothing here writes it to the views, and the click handler does nothing.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.BooksModel;

public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public TextView verseView;
    public BooksModel booksModel;
    public Context context;
    public CardView cardView;
    public SwSqliteDb db;
    public ClassUtils utils;

    public BookViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        cardView = itemView.findViewById(R.id.cardView);
        this.verseView = itemView.findViewById(R.id.bverse);
        this.utils = ClassUtils.getInstance(context);
        db = SwSqliteDb.getInstance(this.context);
    }

    public void setData(BooksModel aBooksModel) {
        this.booksModel = aBooksModel;
    }

    @Override
    public void onClick(View v) {
    }
}
