/*
 * Shows each fragment full-screen by replacing the content view. The first fragment, a language
 * list asked for video media, is kept off the back stack. Back pops one fragment at a time and
 * only leaves the activity once the stack is empty.
 */
package apps.syst.com.devbib.mybible;

import android.app.Fragment;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import apps.syst.com.devbib.MainApplication;
import apps.syst.com.devbib.mybible.fragment.LangFragment;

/**
 * The My Bible library: languages, then volumes, then books, then the chosen book's video, one
 * fragment after another.
 */
public class StartMyBibleActivity extends AppCompatActivity implements ShowFragmentCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(MainApplication.getInstance().getAppTheme(false));
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the shown fragment and its back stack, so
        // nothing is added here.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString(LangFragment.MEDIA_TYPE_KEY, "video");
            Fragment fragment = new LangFragment();
            fragment.setArguments(args);
            showFragment(fragment, false);
        }
    }

    @Override
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        android.app.FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }
}
