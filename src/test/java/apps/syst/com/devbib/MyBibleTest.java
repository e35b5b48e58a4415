/*
 * Robolectric tests of the My Bible library opened from the main screen's navigation drawer, with
 * the catalogue location taken from the devbib.dbt.catalogue system property, which setUp points
 * at a test resource and tearDown clears. The first test walks the lists from language to volume
 * to book, filters by the search box and checks the media URL the video player loads. The second
 * test clears the property and expects an error toast with the loading indicator hidden. list()
 * waits until the current fragment's volume_list has rows, rows() reads each row's text and tap()
 * clicks a row, then lets the screen settle.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apps.syst.com.devbib.mybible.StartMyBibleActivity;
import apps.syst.com.devbib.mybible.fragment.VideoFragment;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Issue 9, J34: the drawer's My Bible library, from a language to a chapter's video, on the dbt catalogue. */
@RunWith(RobolectricTestRunner.class)
public class MyBibleTest {

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        Screens.installDatabase();
        ClassUtils.getSharedPref(RuntimeEnvironment.getApplication()).edit().putStringSet("bselver", Set.of("kjv_vtxt")).commit();
        System.setProperty("devbib.dbt.catalogue", MyBibleTest.class.getResource("/dbt-catalogue.json").getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("devbib.dbt.catalogue");
    }

    @Test
    public void drawerOpensTheLibraryFromLanguageToVolumeToBookToItsVideo() throws Exception {
        MainActivity main = PlanTest.startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navmyb, 0);
        Screens.settle();
        StartMyBibleActivity library = Screens.follow(main, StartMyBibleActivity.class);

        ListView list = list(library);
        assertEquals(List.of("English", "Español"), rows(list));
        ((EditText) library.findViewById(R.id.volume_search)).setText("ESP");
        // The filter ignores case: "ESP" keeps "Español".
        assertEquals(List.of("Español"), rows(list));
        ((EditText) library.findViewById(R.id.volume_search)).setText("");
        // The search box is emptied first so that position 0 is "English" again.
        tap(list, 0);

        list = list(library);
        assertEquals(List.of("The Gospel of Mark (video)"), rows(list));
        assertEquals("English", library.getSupportActionBar().getTitle().toString());
        tap(list, 0);

        list = list(library);
        assertEquals(66, list.getCount());
        // Index 40 of the 66 books is Mark, the 41st book.
        assertEquals("Mark", rows(list).get(40));
        tap(list, 40);

        VideoFragment video = (VideoFragment) library.getFragmentManager().findFragmentById(android.R.id.content);
        Screens.settle(() -> VideoFragment.getPlayer(video) != null);
        String url = "https://127.0.0.1:8443/dbt/video/ENGESVP2DV/Mark_1.mp4";
        // The player's current item points at chapter 1 of the chosen video volume.
        assertEquals(url, VideoFragment.getPlayer(video).getCurrentMediaItem().playbackProperties.uri.toString());
        assertEquals(VideoFragment.getPlayer(video), ((PlayerView) library.findViewById(R.id.mediaview)).getPlayer());
        assertEquals(View.GONE, library.findViewById(R.id.progressContainer).getVisibility());

        library.onBackPressed();
        Screens.settle();
        // Back returns to the 66-book list rather than leaving the library.
        assertEquals(66, list(library).getCount());
    }

    @Test
    public void aLibraryThatCannotBeReachedSaysSoAndStopsLoading() throws Exception {
        // Without the property the catalogue is not found, which this test treats as an
        // unreachable library.
        System.clearProperty("devbib.dbt.catalogue");
        MainActivity main = PlanTest.startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.navmyb, 0);
        Screens.settle();
        StartMyBibleActivity library = Screens.follow(main, StartMyBibleActivity.class);

        assertEquals(View.GONE, library.findViewById(R.id.progressContainer).getVisibility());
        assertEquals("Ooops.. Check your Internet Connection", ShadowToast.getTextOfLatestToast());
    }

    /** The list the current fragment shows, once it has rows. */
    private static ListView list(StartMyBibleActivity library) throws InterruptedException {
        // Both checks are needed: right after a tap the list may not exist yet, or may exist with
        // no rows.
        Screens.settle(() -> library.findViewById(R.id.volume_list) != null
                && ((ListView) library.findViewById(R.id.volume_list)).getCount() > 0);
        return library.findViewById(R.id.volume_list);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is freshly built with a null convertView and read as a TextView.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private static void tap(ListView list, int position) throws InterruptedException {
        // Passes the row's own view and item id, as a real tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Screens.settle();
    }
}
