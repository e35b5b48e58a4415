/*
 * Reuses the volume layout, with its search box hidden, to list the books from the local database
 * cursor. A tap builds arguments for VideoFragment and has the hosting activity show it on the
 * back stack. Those arguments are the value under DAM_ID_KEY from this fragment's own arguments,
 * the book's OSIS name and chapter 1.
 */
package apps.syst.com.devbib.mybible.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import apps.syst.com.devbib.R;
import apps.syst.com.devbib.SwSqliteDb;
import apps.syst.com.devbib.mybible.ShowFragmentCallback;

/**
 * The books of the Bible for the volume chosen in VolumeFragment; tapping one plays its video in
 * VideoFragment.
 */
public class BookFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_volume, container, false);
        rootView.findViewById(R.id.volume_search).setVisibility(View.GONE);
        SwSqliteDb sqliteDb = SwSqliteDb.getInstance(getActivity());
        ListView bookList = rootView.findViewById(R.id.volume_list);
        // The cursor's book name column fills text1 of each row.
        bookList.setAdapter(new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
                sqliteDb.getBookCursor(), new String[]{SwSqliteDb.bookName}, new int[]{android.R.id.text1}, 0));
        bookList.setOnItemClickListener((parent, view, position, id) -> {
            Bundle bundle = new Bundle();
            bundle.putString(VideoFragment.DAM_ID_KEY, getArguments().getString(VideoFragment.DAM_ID_KEY));
            // The row id from the cursor is looked up to get the book's OSIS name.
            bundle.putString(VideoFragment.BOOK_ID_KEY, sqliteDb.getBookOsisName(String.valueOf(id)));
            bundle.putString(VideoFragment.CHAPTER_ID_KEY, "1");
            Fragment fragment = new VideoFragment();
            fragment.setArguments(bundle);
            ((ShowFragmentCallback) getActivity()).showFragment(fragment, true);
        });
        // The title comes from the _lang_ argument, so the caller has to pass it along with the
        // DAM_ID_KEY value.
        getActivity().setTitle(getArguments().getString("_lang_"));
        return rootView;
    }
}
