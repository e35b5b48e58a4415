/*
 * Adapts a list of VersesModel items to a RecyclerView and picks one of three row layouts from
 * each item's vrType: 0 gives a verse row, 3 a bookmark row and any other value a header row. The
 * list is held by reference, and most mutators change it and then send the matching notify call so
 * the view updates. Verse rows either highlight a search term in red bold or append a magenta
 * comment, and bookmark rows open ReadBibActivity at the stored book, chapter and verse. Selection
 * is kept by position in a SparseBooleanArray and shown as a tinted row background on each bind.
 */
package apps.syst.com.devbib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VersesModel;

import com.facebook.share.widget.ShareDialog;

import java.util.List;
import java.util.Locale;

public class RecycleViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_DEFAULT = 1;
    public static final int VIEW_TYPE_HEADER = 2;
    public static final int VIEW_TYPE_BKM = 3;
    /**
     * The list given to the constructor is stored as is, so changes the caller makes to it are
     * seen here, but no notify call is sent for them.
     */
    public List<VersesModel> verses;
    public Context context;
    public ShareDialog shareDialog;
    /**
     * Keyed by adapter position, not by verse. A key is present only while its row is selected, so
     * size() equals the selected count. Keys are not shifted when rows are inserted or removed.
     */
    private SparseBooleanArray mSelectedItemsIds;

    public RecycleViewAdapter(List<VersesModel> verses, Context context, ShareDialog shares) {
        this.verses = verses;
        this.context = context;
        this.shareDialog = shares;
        // With stable ids on, RecyclerView matches rows across changes by getItemId, which here
        // returns the position.
        setHasStableIds(true);
        mSelectedItemsIds = new SparseBooleanArray();
    }

    @Override
    public long getItemId(int position) {
        // the position serves as the item id
        return position;
    }

    // Occurs when a new item is added to the recycler
    public void add(VersesModel verse) {
        verses.add(verse);
        // indexOf returns the first equal element, so if an equal verse is already present, the
        // notified position is that earlier index rather than the new last one.
        notifyItemInserted(verses.indexOf(verse));
    }

    public void add(int position, VersesModel verse) {
        verses.add(position, verse);
        notifyItemInserted(position);

    }

    public void update(int position, VersesModel verse) {
        // Replaces the element in place without a notify call, so the row shows the new verse only
        // when it is next rebound.
        verses.set(position, verse);
    }

    public void addAll(List<VersesModel> modelList) {
        verses.clear();
        verses.addAll(modelList);
        notifyDataSetChanged();
    }

    // Occurs when a new item is deleted from the recycler
    public void delete(int position, VersesModel verse) {
        // Removes the first element equal to verse, which need not sit at position. The given
        // position is used only for the notification.
        verses.remove(verse);
        notifyItemRemoved(position);
    }

    public void delete() {
        int size = verses.size();
        if (size > 0) {
            verses.clear();
            // The size is read before clearing, so the removed range covers every former row. An
            // empty list sends no notification.
            notifyItemRangeRemoved(0, size);
        }
    }

    public void remove(VersesModel verse) {
        // The verse must be in the list. Otherwise indexOf gives -1, and remove(-1) throws
        // IndexOutOfBoundsException.
        int position = verses.indexOf(verse);
        verses.remove(position);
        notifyItemRemoved(position);
    }

    // Inserts a new item at the given position in the recycler
    public void insert(int position, VersesModel verse) {
        verses.add(position, verse);
        notifyItemInserted(position);

    }

    // Returns total number of items to be displayed by the recycler
    @Override
    public int getItemCount() {
        int count = 0;
        try {
            // If verses is null, size() throws, and the catch leaves the count at 0, so the
            // recycler shows no rows instead of crashing.
            count = verses.size();
        } catch (Exception e) {
        }
        return count;
    }


    public void animate(RecyclerView.ViewHolder viewHolder) {
        // Attaches the platform slide-in-from-left animation to the holder's whole row view,
        // loaded with the adapter's context.
        viewHolder.itemView.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left));
    }

    public VersesModel get(int index) {
        VersesModel model = null;
        try {
            // An out-of-range index or a null list gives null instead of an exception, so callers
            // must check the result.
            model = verses.get(index);
        } catch (Exception e) {
        }
        return model;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View itemView;
        // viewType comes from getItemViewType. The default branch inflates the verse layout so
        // that an unknown type still gets a working holder. Verse holders receive the adapter's
        // context, not the parent's.
        switch (viewType) {
            case VIEW_TYPE_DEFAULT:
                itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.verse_view,
                        viewGroup, false);
                return new ViewHolder(itemView, context);
            case VIEW_TYPE_HEADER:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.multi_lingual_text_layout, viewGroup, false);
                return new ViewHolderHeader(itemView);
            case VIEW_TYPE_BKM:
                itemView = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.bkm_view, viewGroup, false);
                return new BkmViewHolder(itemView);
            default:
                View fallbackView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.verse_view,
                        viewGroup, false);
                return new ViewHolder(fallbackView, context);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Mapping example: vrType 0 gives VIEW_TYPE_DEFAULT, 3 gives VIEW_TYPE_BKM, and 1, 2 or
        // any other value gives VIEW_TYPE_HEADER. Unlike get, this throws on a bad position.
        VersesModel verse = verses.get(position);
        if (verse.getVrType() == 0)
            return VIEW_TYPE_DEFAULT;
        else
            if (verse.getVrType() == 3){
                return VIEW_TYPE_BKM;
            }else{
            return VIEW_TYPE_HEADER;}
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The holder's type was fixed when it was created for an item of this type, so each cast
        // below matches the holder's class.
        int viewType = holder.getItemViewType();
        switch (viewType) {

            case VIEW_TYPE_HEADER:
                VersesModel verse = verses.get(position);
                ViewHolderHeader headerHolder = (ViewHolderHeader) holder;
                headerHolder.headerText.setText(verse.getVerseText());
                break;
            case VIEW_TYPE_DEFAULT:
                if (holder instanceof ViewHolder) {
                    VersesModel model = verses.get(position);
                    ViewHolder verseHolder = (ViewHolder) holder;
                    // Only the verse is lower-cased, with the English locale, so the search term
                    // must already be lower case to match. For example, the term "love" in "God is
                    // Love" is found at index 7, and characters 7 to 10 turn red and bold.
                    if (model.isSearch() && model.getVerseText().toLowerCase(Locale.ENGLISH).contains(model.getSearchItem())) {
                        int startIndex = model.getVerseText().toLowerCase(Locale.ENGLISH).indexOf(model.getSearchItem());
                        startIndex = startIndex < 0 ? 0 : startIndex;
                        int endIndex = startIndex + model.getSearchItem().length();
                        SpannableString str = new SpannableString(model.getVerseText());
                        str.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        str.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        verseHolder.bibleTextView.setText(str);
                    } else if (model.isSearch() && !model.getVerseText().toLowerCase(Locale.ENGLISH).contains(model.getSearchItem())) {
                        // When the whole phrase is absent, each space-separated word is
                        // highlighted at its first occurrence; a word not in the verse is skipped.
                        String[] searchWords = model.getSearchItem().trim().split(" ");
                        SpannableString str = new SpannableString(model.getVerseText());

                        for (String eachWord : searchWords) {
                            // Only the first occurrence is marked, even inside a longer word: "is"
                            // in "this is" matches at index 2. Two spaces in a row leave an empty
                            // word, which matches at 0 with an empty span.
                            int startIndex = model.getVerseText().toLowerCase(Locale.ENGLISH).indexOf(eachWord);
                            if (startIndex < 0) continue;
                            int endIndex = startIndex + (eachWord.length());

                            str.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            str.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        verseHolder.bibleTextView.setText(str);

                    } else {
                        // The comment is appended when it is non-null, unless the item is a
                        // comment that is not a verse diary entry. Both verse and comment go
                        // through Html.fromHtml, so any markup in them is rendered.
                        if (!(model.isComment() && !model.isVerseDiary()) && model.getComment() != null) {
                            String text = model.getVerseText() + "<font " + "color='#FF00FF'>" + model.getComment() + "</font>";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                verseHolder.bibleTextView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)); // for 24 api and more
                            } else {
                                verseHolder.bibleTextView.setText(Html.fromHtml(text));// or for older api
                            }
                        } else {

                        verseHolder.bibleTextView.setText(model.getVerseText());
                    }}
                    verseHolder.verseTextView.setText(model.getOsisRef());
                    // setData hands the model and the shared dialog to the holder, which sets up
                    // its own per-row behaviour.
                    verseHolder.setData(model, shareDialog);
                    // The background is set on every bind, including to transparent, because a
                    // recycled row may still carry another position's tint. 0x9934B5E4 is an ARGB
                    // colour with alpha 0x99, so it is partly transparent.
                    holder.itemView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4
                            : Color.TRANSPARENT);

                }
                break;
            case VIEW_TYPE_BKM:
                VersesModel model = verses.get(position);
                BkmViewHolder bkmHolder = (BkmViewHolder) holder;
                bkmHolder.reference.setText(model.getOsisRef());
                bkmHolder.text.setText(model.getVerseText());
                // A new listener is set on each bind and captures this bind's model. The ids are
                // strings parsed as ints. A non-numeric id throws NumberFormatException, which is
                // caught and logged, so the tap does nothing.
                bkmHolder.itemView.setOnClickListener((v)->{
                    try {
                        Intent intent = new Intent(context, ReadBibActivity.class);
                        intent.putExtra("searchbible", true);
                        intent.putExtra(ReadBibActivity.BKID, Integer.parseInt(model.getBookID()));
                        intent.putExtra(ReadBibActivity.CHID, Integer.parseInt(model.getChapterID()));
                        intent.putExtra(ReadBibActivity.VRID, Integer.parseInt(model.getVerseNum()));
                        context.startActivity(intent);
                    }catch (Exception e){
                        ClassUtils.showLogger(e);
                    }
                });
                break;
        }
    }

    /**
     * Remove selection after unchecked
     */
    public void removeSelection() {
        // A new array replaces the old one rather than clearing it, so an array obtained earlier
        // from getSelectedIds keeps the old selection. The full rebind then clears every tint.
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    /**
     * Toggles the selection state of an item
     */
    public void toggleSelection(int position) {
        // SparseBooleanArray.get returns false for an absent key, so an unselected position
        // toggles to selected.
        selectView(position, !mSelectedItemsIds.get(position));
    }

    /**
     * Marks or unmarks the item at the given position as selected
     */
    public void selectView(int position, boolean value) {
        // Unselecting deletes the key instead of storing false, so getSelectedCount counts only
        // selected rows.
        if (value)
            mSelectedItemsIds.put(position, value);
        else
            mSelectedItemsIds.delete(position);

        notifyItemChanged(position);
    }

    /**
     * Get number of selected items
     */
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Get selected item
     */
    public SparseBooleanArray getSelectedIds() {
        // Returns the live array. Later toggles show through it until removeSelection swaps in a
        // new one.
        return mSelectedItemsIds;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public List<VersesModel> getAll() {
        return verses;
    }



    public class ViewHolderHeader extends RecyclerView.ViewHolder {
        public TextView headerText;

        public ViewHolderHeader(View itemView) {
            super(itemView);
            // multi_lingual_text_layout must contain android.R.id.text1. Otherwise findViewById
            // returns null, and binding a header throws.
            headerText = itemView.findViewById(android.R.id.text1);
        }
    }

    public class BkmViewHolder extends RecyclerView.ViewHolder {
        public TextView reference, text;

        public BkmViewHolder(View itemView) {
            super(itemView);
            reference = itemView.findViewById(R.id.dt);
            text = itemView.findViewById(R.id.dtxt);
        }
    }
}
