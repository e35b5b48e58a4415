/*
 * Lets the user pick a language for one media type. When its view is created, it reads the media
 * type from its arguments and asks Dbt for the library's volume languages of that type; on success
 * it fills the list through a LanguageAdapter. Typing in the search box filters that adapter by
 * the lowercased text. Tapping a row passes the media type and the chosen language code to a new
 * VolumeFragment, which the host shows through ShowFragmentCallback. The host activity must be an
 * AppCompatActivity with a support action bar that also implements that callback.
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
import apps.syst.com.devbib.mybible.LanguageAdapter;
import apps.syst.com.devbib.mybible.ShowFragmentCallback;

import com.faithcomesbyhearing.dbt.Dbt;
import com.faithcomesbyhearing.dbt.callback.VolumeLanguageCallback;
import com.faithcomesbyhearing.dbt.model.VolumeLanguage;

import java.util.List;
import java.util.Locale;

public class LangFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher {

  /**
   * Argument key under which the media type arrives; onItemClick passes it on to VolumeFragment
   * under the same key.
   */
  public static final String MEDIA_TYPE_KEY = "media_type_key";
  private ListView volumeList;
  private EditText searchText;
  private LinearLayout progressContainer;
  private ClassUtils classUtils;
  private ShowFragmentCallback callback;
  /**
   * Null until the first successful language load; refreshList replaces it on every load.
   */
  private LanguageAdapter adapter;
  private String mediaType;

  /**
   * Shows the progress bar before the asynchronous request. The failure callback hides it again,
   * and on success refreshList hides it.
   */
  private void getVolumeLanguages(final String mediaType) {
    progressContainer.setVisibility(View.VISIBLE);
    VolumeLanguageCallback volumeCallback = new VolumeLanguageCallback() {

      @Override
      public void failure(Exception e) {
        ClassUtils.showLogger(e);
        progressContainer.setVisibility(View.GONE);
        classUtils.showToast("Ooops.. Check your Internet Connection");
      }

      @Override
      public void success(final List<VolumeLanguage> volumes) {
        // An empty result leaves both the list and the progress bar as they are.
        if (!volumes.isEmpty()) {
          refreshList(volumes);
        }
      }
    };

    Dbt.getLibraryVolumeLanguage(mediaType, null, volumeCallback);
  }

  /**
   * Needs the search box's window token, so it only works while the view exists.
   */
  private void hideKeyboard() {
    InputMethodManager imm =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
  }

  @Override
  public void afterTextChanged(final Editable text) {
    // Text is lowercased in the default locale, so "FRE" filters as "fre". Before the first load
    // the adapter is null and filter throws; the catch then does nothing, because its null check
    // fails. If filtering itself throws, the filter is reset to empty text.
    try {
      String search = searchText.getText().toString().toLowerCase(Locale.getDefault());
      adapter.filter(search);
    } catch (Exception e) {
      if (adapter != null) {
        adapter.filter("");
      }
    }
  }

  @Override
  public void beforeTextChanged(
      final CharSequence s, final int start, final int count, final int after) {}

  @Override
  public void onAttach(final Activity activity) {
    super.onAttach(activity);
    // The cast throws ClassCastException if the host activity does not implement
    // ShowFragmentCallback.
    callback = (ShowFragmentCallback) activity;
    ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_langs, container, false);
    volumeList = view.findViewById(R.id.volume_list);
    searchText = view.findViewById(R.id.volume_search);
    progressContainer = view.findViewById(R.id.progressContainer);

    classUtils = ClassUtils.getInstance(getActivity());
    if (getActivity() != null) {
      ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Set Preferred Language");
      ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    return view;
  }

  @Override
  public void onItemClick(
      final AdapterView<?> parent, final View view, final int position, final long id) {
    // Reads the tapped language from the adapter at the clicked position.
    VolumeLanguage language = adapter.getItem(position);
    Bundle completeBundle = new Bundle();
    completeBundle.putString(MEDIA_TYPE_KEY, mediaType);
    completeBundle.putString(VolumeFragment.LANG_CODE_KEY, language.getLanguageCode());

    Fragment fragment = new VolumeFragment();
    fragment.setArguments(completeBundle);
    callback.showFragment(fragment, true);
    // The keyboard is hidden after the next fragment is requested, so the soft input does not stay
    // open over it.
    hideKeyboard();
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The Up button pops this fragment off the back stack; returning true marks the event as
        // handled.
        getFragmentManager().popBackStack();
        break;
      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public void onResume() {
    super.onResume();
    ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public void onTextChanged(
      final CharSequence s, final int start, final int before, final int count) {}

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    volumeList.setOnItemClickListener(this);
    searchText.addTextChangedListener(this);
    // getArguments must not be null here. mediaType is kept in a field because onItemClick
    // forwards it later.
    mediaType = getArguments().getString(MEDIA_TYPE_KEY);
    getVolumeLanguages(mediaType);
  }

  /**
   * Each call builds a new adapter, so text already typed in the search box is not applied to the
   * new list until the text changes again.
   */
  public void refreshList(final List<VolumeLanguage> dataOfList) {
    adapter = new LanguageAdapter(getActivity(), dataOfList);
    volumeList.setAdapter(adapter);
    progressContainer.setVisibility(View.GONE);
  }
}
