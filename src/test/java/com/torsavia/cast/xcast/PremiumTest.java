package com.torsavia.cast.xcast;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torsavia.cast.xcast.iab.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import unnamed.BookmarkDao;
import unnamed.HistoryManager;
import unnamed.KeyValue;
import unnamed.Prefs;

import static android.os.Looper.getMainLooper;
import static com.torsavia.cast.xcast.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the premium screen over the billing stand-in, and the premium gates. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BillingService billing;

    /** The host's part of binding: Robolectric creates no bound service by itself. */
    @Before
    public void bindBilling() {
        billing = Robolectric.buildService(BillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BillingService.class), billing.onBind(null));
    }

    @Test
    public void premiumFromDrawerListsProductsAndABuyEndsInTheBillingError() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, TestSupport.drawer(R.id.premium, PremiumActivity.class)).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(billing.isReady());
        assertEquals("You do not own premium yet.", text(premium, R.id.premium_state));
        assertEquals("Lifetime: pay once", text(premium, R.id.buy_lifetime));
        assertEquals("Monthly subscription", text(premium, R.id.buy_month));
        assertEquals("Yearly subscription", text(premium, R.id.buy_year));

        premium.findViewById(R.id.buy_year).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(billing.getPendingSku().endsWith(".year"));
        assertTrue(text(premium, R.id.premium_message).startsWith("Purchase failed: Billing is unavailable"));
        assertFalse(AdManager.isPremium());

        // The settings' premium pane opens the same screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.learn_premium).performClick();
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private int addBookmarkOn(String url) {
        ActivityController<WebBrowser> browser = Robolectric.buildActivity(WebBrowser.class,
                new Intent(app, WebBrowser.class).putExtra("extra_url", url)).setup();
        shadowOf(browser.get()).clickMenuItem(R.id.add_bookmark);
        // Destroyed so its fragment leaves the app's buses.
        browser.pause().stop().destroy();
        return new BookmarkDao().getAll().size();
    }

    private Intent tapFirstHistoryEntry() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(1).performClick();
        return shadowOf(history).getNextStartedActivity();
    }

    @Test
    public void gatesHoldUnpaidAndOpenForAPaidStateSetByTheTest() {
        BookmarkDao bookmarks = new BookmarkDao();
        for (int i = 0; i < 5; i++) {
            BookmarkDao.Bookmark bookmark = new BookmarkDao.Bookmark();
            bookmark.setTime(i);
            bookmark.setTitle("page " + i);
            bookmark.setUrl("http://127.0.0.1:1/" + i);
            bookmarks.insert(bookmark);
        }
        KeyValue visited = new KeyValue();
        visited.setKey("Visited");
        visited.setValue("http://127.0.0.1:1/visited");
        new HistoryManager().saveHistory(visited);

        assertEquals(5, addBookmarkOn("http://127.0.0.1:1/sixth"));
        Intent gate = tapFirstHistoryEntry();
        assertEquals(PremiumActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(1, gate.getIntExtra("extra_action", 0));

        Prefs.putBoolean("iab_state_web_cast", true); // test code only: the stand-in never sells
        assertEquals(6, addBookmarkOn("http://127.0.0.1:1/sixth"));
        Intent entry = tapFirstHistoryEntry();
        assertEquals(WebBrowser.class.getName(), entry.getComponent().getClassName());
        assertEquals("http://127.0.0.1:1/visited", entry.getStringExtra("extra_url"));

        WebHomeActivity home = Robolectric.buildActivity(WebHomeActivity.class).setup().get();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        assertFalse(drawer.getMenu().findItem(R.id.premium).isVisible());
        assertEquals(View.GONE, home.findViewById(R.id.learn_premium).getVisibility());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.premium_pane).getVisibility());
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        assertEquals("Premium is active. Thank you!", text(premium, R.id.premium_state));
        assertFalse(premium.findViewById(R.id.buy_lifetime).isEnabled());

        // The developer option (debuggable builds only) clears the paid state.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.developer_op).performClick();
        assertFalse(AdManager.isPremium());
    }
}
