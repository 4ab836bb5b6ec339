/*
 * Opens a free-mode HomeScreen and selects drawer items through onNavigationItemSelected, reading
 * each started intent from Robolectric's record of started activities. The first test lets every
 * intent through, so app-scheme links are expected. The second turns on activity checking and
 * registers handlers only for the web links and the page link, so items must fall back to whatever
 * resolves.
 */
package science.eal.n_backmemorytraining;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The drawer's outside links and the leader board item. */
@RunWith(RobolectricTestRunner.class)
public class HomeDrawerTest {
    private HomeScreen home;

    @Before
    public void start() {
        // A static mode flag, reset so that premium state from another test cannot carry over.
        HomeScreen.premiumMode = false;
        home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Host.run(100);
    }

    private Intent select(int id) {
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertTrue(home.onNavigationItemSelected(nav.getMenu().findItem(id)));
        // The next started intent, or null when the item started none.
        return Host.next(home);
    }

    @Test
    public void drawerLinks_startTheirIntents() {
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        Intent share = select(R.id.nav_share);
        // Share goes through a chooser that wraps a plain send of the share text.
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(home.getString(R.string.share_body), sent.getStringExtra(Intent.EXTRA_TEXT));
        Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // 20 frames of 20 ms give the drawer 400 ms to close after the share item.
        for (int i = 0; i < 20; i++) {
            Host.run(20);
            home.getWindow().getDecorView().draw(canvas); // the drawer slides only while drawn
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        assertEquals("vnd.youtube:EXAMPLE0001", select(R.id.nav_video_tutorial).getDataString());
        assertEquals("https://www.facebook.com/example-page-100000000000001/", select(R.id.nav_facebook).getDataString());
        assertEquals("market://details?id=" + home.getPackageName(), select(R.id.nav_rate).getDataString());
        Intent privacy = select(R.id.nav_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.app.example/privacy.html", privacy.getDataString());

        // The leader board item starts no activity; instead it moves the pager and the tabs to
        // Records.
        assertNull(select(R.id.nav_leader_board));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(2, ((TabLayout) home.findViewById(R.id.tab_layout)).getSelectedTabPosition());
    }

    /**
     * Registers an outside viewer for exactly this view intent, so resolveActivity finds a
     * handler.
     */
    private static void handles(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void drawerLinks_fallBackToTheWebOrUseTheFacebookApp() {
        // With checking on, starting an intent that no activity handles throws instead of being
        // recorded, so the app's resolve checks decide which link is used.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        handles("http://www.youtube.com/watch?v=EXAMPLE0001");
        handles("https://play.google.com/store/apps/details?id=" + home.getPackageName());
        // Both the page link's handler and the installed package are in place, so the app link is
        // expected rather than the web one.
        handles("fb://page/100000000000001");
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);

        assertEquals("http://www.youtube.com/watch?v=EXAMPLE0001", select(R.id.nav_video_tutorial).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=" + home.getPackageName(), select(R.id.nav_rate).getDataString());
        assertEquals("fb://page/100000000000001", select(R.id.nav_facebook).getDataString());
    }
}
