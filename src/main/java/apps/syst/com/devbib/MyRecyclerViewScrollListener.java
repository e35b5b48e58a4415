/*
 * Hides the banner ad layout once the RecyclerView it listens to reaches the bottom, and shows it
 * again when more content lies below.
 */
package apps.syst.com.devbib;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerViewScrollListener  extends RecyclerView.OnScrollListener{
    public LinearLayout layout;
    public Context context;

    public MyRecyclerViewScrollListener(Context mContext, LinearLayout linearLayout){
        this.context = mContext;
        this.layout = linearLayout;
    }

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        try {
            // canScrollVertically(1) is false at the end of the list; the check runs on each
            // scroll state change, not on every scrolled pixel.
            if(!recyclerView.canScrollVertically(1)){
                ClassUtils.hideBannerAds(layout);
            } else{
                ClassUtils.showBannerAds(layout);
            } }catch (Exception e){ ClassUtils.showLogger(e); }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
