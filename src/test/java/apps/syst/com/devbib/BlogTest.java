/*
 * Runs the app's blog screens against a local web server started over a test folder. Two blogs per
 * page means the three posts need two fetches. setUp points the app's _dev_url_ preference at the
 * server's HTTPS address and makes the client accept its certificate, and tearDown stops the
 * server after every test. The tests wait on adapter counts and view holders before reading rows.
 */
package apps.syst.com.devbib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import devbib.webserver.DevWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** J33: the blog list from the app's web server, paged, and a blog with its related posts. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {
    private Application app;
    private DevWebServer server;

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        app = RuntimeEnvironment.getApplication();
        server = DevWebServer.start(0, new File("src/test/resources/webserver"));
        server.blogsPerPage = 2;
        server.installClientTrust();
        // commit rather than apply, so the address is written before the activity reads it.
        ClassUtils.getSharedPref(app).edit().putString("_dev_url_", server.httpsUrl() + "dev").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private BlogListActivity blogList() throws Exception {
        BlogListActivity list = Robolectric.buildActivity(BlogListActivity.class,
                new Intent(app, BlogListActivity.class)).setup().get();
        // Three items means both pages have loaded.
        Screens.settle(() -> list.adapter.getItemCount() == 3);
        return list;
    }

    private static String title(BlogListActivity list, int row) throws Exception {
        // Rows off screen have no view holder until they are scrolled to and laid out.
        list.recyclerView.scrollToPosition(row);
        Screens.settle(() -> list.recyclerView.findViewHolderForAdapterPosition(row) != null);
        return ((TextView) list.recyclerView.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btitle)).getText().toString();
    }

    @Test
    public void blogListPagesThroughTheServerAndOpensABlog() throws Exception {
        BlogListActivity list = blogList();
        assertEquals(3, list.adapter.getItemCount());
        assertEquals("Praying Without Ceasing", title(list, 0));
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        Intent opened = shadowOf(list).getNextStartedActivity();
        // Without activity checking, the tap ends as a view intent for the blog's address.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://app-site.example/blogs/101", opened.getDataString());
        // The third row comes from the second page.
        assertEquals("Reading the Psalms", title(list, 2));
    }

    @Test
    public void blogListGoesOnPagingAfterTheScreenIsRecreated() throws Exception {
        ActivityController<BlogListActivity> screen = Robolectric.buildActivity(BlogListActivity.class,
                new Intent(app, BlogListActivity.class)).create().start().resume();
        // Stops after the first page of two, then recreates the screen; the new instance must
        // still fetch the second page and reach three rows.
        Screens.settle(() -> screen.get().adapter.getItemCount() == 2);

        BlogListActivity list = screen.recreate().visible().get();
        Screens.settle(() -> list.adapter.getItemCount() == 3);

        assertEquals("Reading the Psalms", title(list, 2));
    }

    @Test
    public void blogPageShowsRelatedPostsAndCountsTheRead() throws Exception {
        BlogListActivity list = blogList();
        // a phone with no browser: the tap opens the blog in the app's own page
        shadowOf(app).checkActivities(true);
        list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        BlogActivity page = Screens.follow(list, BlogActivity.class);
        // Waits for the related posts, the server's read count for blog 101, and a drawn first
        // row.
        Screens.settle(() -> page.adapter.getItemCount() > 0 && server.readCount(101) > 0
                && page.recyclerView.findViewHolderForAdapterPosition(0) != null);

        assertEquals("Praying Without Ceasing", ((TextView) page.findViewById(R.id.mTitle)).getText().toString());
        // The read is counted once for the opened blog.
        assertEquals(1, server.readCount(101));
        assertEquals(1, page.adapter.getItemCount());
        assertEquals("Faith in Small Things", page.adapter.get(0).getTitle());
        // closing a comment popup reloads the comments, and the related posts with them
        WebView comments = page.findViewById(R.id.commentsView);
        shadowOf(comments).getWebViewClient().onPageFinished(comments, "https://m.facebook.com/plugins/close_popup.php?reload");
        Screens.settle();
        // Still one related post after the reload, so reloading replaces the related posts rather
        // than appending them.
        assertEquals(1, page.adapter.getItemCount());

        page.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardView).performClick();
        BlogActivity related = Screens.follow(page, BlogActivity.class);
        // The related post opens as another blog page with its own title.
        assertEquals("Faith in Small Things", ((TextView) related.findViewById(R.id.mTitle)).getText().toString());
    }
}
