package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassUtilsTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void divisionFilterKeepsTheBooksOfTheChosenDivision() {
        SQLiteDatabase db = SwSqliteDb.getInstance(context).getWritableDatabase();
        for (Object[] book : new Object[][]{{"1", "Law"}, {"40", "Gospels"}, {"45", "Pauline Epistles"}}) {
            ContentValues values = new ContentValues();
            values.put(SwSqliteDb.bookId, (String) book[0]);
            values.put(SwSqliteDb.bookDiv, (String) book[1]);
            db.insert(SwSqliteDb.BOOKS_TB, null, values);
        }
        ClassUtils utils = ClassUtils.getInstance(context);

        assertTrue(utils.searchFilter("Whole Bible", 66));
        assertTrue(utils.searchFilter("Old Testament", 39));
        assertFalse(utils.searchFilter("Old Testament", 40));
        assertTrue(utils.searchFilter("New Testament", 40));
        assertFalse(utils.searchFilter("New Testament", 39));
        assertTrue(utils.searchFilter("Gospels", 40));
        assertFalse(utils.searchFilter("Gospels", 45));
        assertFalse(utils.searchFilter("Gospels", 1));
    }

    @Test
    public void syncPurchaseExpiresOneYearAfterItWasMade() {
        long now = System.currentTimeMillis();
        long minute = 60_000L;
        java.util.Calendar yearAgo = java.util.Calendar.getInstance();
        yearAgo.add(java.util.Calendar.YEAR, -1);

        assertFalse(ClassUtils.isPurchaseTimeExpired(now - minute));
        assertFalse(ClassUtils.isPurchaseTimeExpired(yearAgo.getTimeInMillis() + minute));
        assertTrue(ClassUtils.isPurchaseTimeExpired(yearAgo.getTimeInMillis() - minute));
    }

    @Test
    public void translationListsComeFromThePrefs() {
        ClassUtils.getSharedPref(context).edit()
                .putStringSet("bselver", new HashSet<>(Arrays.asList("kjv_vtxt", "niv_vtxt")))
                .putString("_vers_appv_", "esv#msb#")
                .putString("def_bib", "niv_vtxt")
                .commit();

        ClassUtils.getInstance(context);

        assertEquals(new HashSet<>(Arrays.asList("kjv", "niv")), new HashSet<>(ClassUtils.verArrList));
        assertEquals(List.of("esv", "msb"), ClassUtils.appvArrList);
        assertEquals("niv_vtxt", ClassUtils._DEF_BIB_SET_);
    }

    @Test
    public void noBannerForAProUser() {
        ClassUtils utils = ClassUtils.getInstance(context);
        AdView adView = new AdView(context);

        assertTrue(utils.requestBanAds(adView));
        utils.saveBoolSharedPref("_pro_ver_", true);
        assertFalse(utils.requestBanAds(adView));
    }
}
