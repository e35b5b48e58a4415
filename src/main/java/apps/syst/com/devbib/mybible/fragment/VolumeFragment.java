/*
 * Lists the Bible volumes the Dbt library returns for a language code and media type taken from
 * the fragment's arguments, and lets the user search again by typing another language into a text
 * box. onViewCreated wires the list and text listeners, puts the language in the box and starts
 * the first fetch; each non-empty edit starts another. getVolumes shows a progress panel and asks
 * Dbt asynchronously; on success it sets the action-bar title and rebuilds the adapter through
 * refreshList. A tapped volume's damId, the media type and its English language name go in a
 * Bundle to a new BookFragment, which the host activity shows through ShowFragmentCallback.
 */
package apps.syst.com.devbib.mybible.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import apps.syst.com.devbib.ClassUtils;
import apps.syst.com.devbib.R;
import apps.syst.com.devbib.mybible.ShowFragmentCallback;
import apps.syst.com.devbib.mybible.VolumeAdapter;

import com.faithcomesbyhearing.dbt.Dbt;
import com.faithcomesbyhearing.dbt.callback.VolumeCallback;
import com.faithcomesbyhearing.dbt.model.Volume;

import java.util.List;

/**
 *
 * This code is use to get the available volume
 *
 * INPUT
 *
 *  lang_code_key - language code
 *  media_type_key - media type
 *
 *
 */
public class VolumeFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {

    /**
     * Argument keys a caller must put in the fragment's Bundle; onViewCreated reads both through
     * getArguments(), so arguments have to be set before the fragment is shown.
     */
    public static final String LANG_CODE_KEY = "lang_code_key";
    public static final String MEDIA_TYPE_KEY = "media_type_key";
    private ListView volumeList;
    private EditText searchText;
    private VolumeAdapter adapter;
    private LinearLayout progressContainer;
    public ClassUtils classUtils;
    /**
     * Media type of the current listing; it is reused for every search typed into the box and
     * forwarded to BookFragment.
     */
    public String media = "";
    private ShowFragmentCallback callback;

    @Override
    public void afterTextChanged(Editable s) {
        // An empty box sends no request, so clearing the text leaves the last list on screen.
        if(s.toString().isEmpty()) return;
        getVolumes(s.toString(), media);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Both casts throw ClassCastException unless the host activity implements
        // ShowFragmentCallback and is an AppCompatActivity.
        callback = (ShowFragmentCallback) activity;
        AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_volume, container, false);

        volumeList = rootView.findViewById(R.id.volume_list);

        searchText = rootView.findViewById(R.id.volume_search);
        progressContainer = rootView.findViewById(R.id.progressContainer);

        // classUtils has to exist before onViewCreated starts the first fetch, because getVolumes'
        // failure callback uses it for its toast.
        classUtils = ClassUtils.getInstance(getActivity());

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

        // The list only gets rows through refreshList, which also sets adapter, so a clicked
        // position indexes the adapter shown on screen.
        Volume currentVolume = adapter.getItem(pos);

        Bundle bundle = new Bundle();
        bundle.putString(VideoFragment.DAM_ID_KEY, currentVolume.getDamId() );
        bundle.putString(MEDIA_TYPE_KEY, media );
        // This key is a literal rather than a constant, so the fragment that receives it must read
        // the same string.
        bundle.putString("_lang_", currentVolume.getLangaugeEnglish() );

        Fragment fragment = new BookFragment();
        fragment.setArguments(bundle);

        callback.showFragment(fragment, true );

        //Close keyboard
        hideKeyboard();

        ClassUtils.showLogger("Media: " + media + "    damId: " + currentVolume.getDamId() );

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow pops this fragment off the back stack instead of going through the
        // activity.
        if (id == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The Up arrow is set again on each resume, such as when the user comes back from
        // BookFragment.
        AppCompatActivity appCompatActivity = (AppCompatActivity)getActivity();
        appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        volumeList.setOnItemClickListener(this);
        searchText.addTextChangedListener(this);

        String lang = getArguments().getString(LANG_CODE_KEY);
        media = getArguments().getString(MEDIA_TYPE_KEY);
        searchText.setText(lang);
        getVolumes(lang, media);

    }

    /**
     * Each result gets a fresh adapter rather than an update to the old one; hiding the panel here
     * ends the progress shown by getVolumes.
     */
    public void refreshList(List<Volume> volumes) {
        adapter = new VolumeAdapter(getActivity(), volumes);
        volumeList.setAdapter(adapter);
        progressContainer.setVisibility(View.GONE);
    }

    private void getVolumes(String lang, String media) {
        progressContainer.setVisibility(View.VISIBLE);
        // The request is asynchronous; the panel shown above is hidden by the failure callback or,
        // on success, by refreshList.
        Dbt.getLibraryVolume(null, media, null, lang, new VolumeCallback() {
            @Override
            public void failure(Exception e) {
                ClassUtils.showLogger(e);
                progressContainer.setVisibility(View.GONE);
                classUtils.showToast("Ooops.. Check your Internet Connection");
            }

            @Override
            public void success(List<Volume> volumes) {

                // An empty result returns before refreshList, so the previous list and adapter
                // stay in place.
                if (volumes.isEmpty()) return;

                if (getActivity() != null) {
                    AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
                    // The title is the first volume's English language name, so a search that
                    // matches volumes titles the bar with their language.
                    appCompatActivity.getSupportActionBar().setTitle(volumes.get(0).getLangaugeEnglish());
                }

                refreshList(volumes);
            }
        });
    }

    private void hideKeyboard(){
        // The window token of searchText identifies the window whose soft keyboard is closed after
        // a volume is picked.
        InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
    }

}
