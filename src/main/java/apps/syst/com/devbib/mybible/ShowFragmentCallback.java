package apps.syst.com.devbib.mybible;

import android.app.Fragment;

/**
 * Implemented by the screen that hosts the My Bible fragments: shows the next fragment.
 */
public interface ShowFragmentCallback {
    void showFragment(Fragment fragment, boolean addToBackStack);
}
