/*
 * Pins the purchase expiry boundary at one calendar year: a purchase made a minute ago, or a
 * minute inside one year ago, must not count as expired, while one a minute beyond one year ago
 * must.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassUtilsTest {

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
}
