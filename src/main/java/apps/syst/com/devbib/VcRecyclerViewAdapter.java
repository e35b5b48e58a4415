/*
 * Feeds a RecyclerView with a list of navigation entries, each drawn from the no_view layout as
 * one card whose label shows a book name, a chapter number or a verse number. The list is held by
 * reference and changed here only through insert and delete, each followed by its change
 * notification. Stable ids are turned on, but they equal the row position.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import apps.syst.com.devbib.Models.VcModel;

import java.util.List;

public class VcRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public List<VcModel> items;
    public Context context;

    public VcRecyclerViewAdapter(List<VcModel> items, Context context){
        this.items = items;
        this.context = context;
        setHasStableIds(true);
    }

    /**
     * Because ids equal positions, inserting at position 2 gives every later row a new id: the row
     * that had id 2 now has id 3.
     */
    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Any lookup failure, such as an index past the end, returns null instead of throwing.
     */
    public VcModel get(int index){
        try
        {
            return items.get(index);
        } catch (Exception e)
        {
        }
        return null;
    }

    /**
     * The position must lie between 0 and the current size, or List.add throws.
     */
    public void insert(int position, VcModel item){
        items.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Empties the whole list and redraws every row, since no single changed range is reported.
     */
    public void delete(){
        items.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i){
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.no_view, viewGroup, false);
        return new ViewHolder(view, context);
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, int i){
        if(viewHolder instanceof ViewHolder){
            // The book flag is checked first, then the chapter flag. An entry with neither flag
            // shows its verse number.
            VcModel item = items.get(i);
            ((ViewHolder) viewHolder).label.setText((item.isBook()) ? item.getBookName() : (item.isChapter()) ? item.getChapterNum() : item.getVerseNum());
        }
    }

    @Override
    public int getItemCount(){
        // A null list reports zero rows rather than throwing.
        try {
            return items.size();
        }catch(Exception ignored){}
        return 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView label;
        public CardView cardView;

        public ViewHolder(View view, Context context){
            super(view);
            cardView = view.findViewById(R.id.cardView);
            label = view.findViewById(R.id.no);
        }
    }

    /**Animation***/
    public void animate(RecyclerView.ViewHolder holder){
        // Loads the overshoot animation onto the row's view. Binding does not call this, so
        // callers choose when it runs.
        holder.itemView.setAnimation(AnimationUtils.loadAnimation(context, R.anim.overshoot));
    }
}
