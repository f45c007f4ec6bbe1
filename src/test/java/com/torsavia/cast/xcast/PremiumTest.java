/*
 * Tests the premium purchase screen and how a paid state hides premium entries, using Robolectric.
 * Before each test a real BillingService is created and registered as the binder returned for any
 * bind to its component, so activities that bind in setup talk to that object directly. The first
 * test follows the unpaid path from the drawer and from settings: a purchase attempt records the
 * pending SKU but ends in the billing error. The second writes the paid flag straight into Prefs,
 * checks that each screen hides or disables its premium entry, then clears the flag through the
 * developer option.
 */
package com.torsavia.cast.xcast;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.support.design.widget.NavigationView;
import android.view.View;

import com.torsavia.cast.xcast.iab.BillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.Prefs;

import static android.os.Looper.getMainLooper;
import static com.torsavia.cast.xcast.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The premium screen over the billing stand-in, and what a paid state hides. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The application for the current test; both the shadow binding and the debuggable flag change
     * act on it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built fresh for each test by bindBilling; the tests read its readiness and pending SKU to
     * see what the activity asked it to do.
     */
    private BillingService billing;

    /** The host's part of binding: Robolectric creates no bound service by itself. */
    @Before
    public void bindBilling() {
        // create() runs the service's onCreate, so the binder handed out by onBind is backed by a
        // set-up service.
        billing = Robolectric.buildService(BillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BillingService.class), billing.onBind(null));
    }

    @Test
    public void premiumFromDrawerListsProductsAndABuyEndsInTheBillingError() {
        // The launch intent is the one the drawer's premium item starts, as TestSupport.drawer
        // returns it, so the screen opens the way the drawer opens it.
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, TestSupport.drawer(R.id.premium, PremiumActivity.class)).setup().get();
        // The bind and its connection callback go through the main looper, so idling delivers them
        // before isReady is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(billing.isReady());
        assertEquals("You do not own premium yet.", text(premium, R.id.premium_state));
        assertEquals("Lifetime: pay once", text(premium, R.id.buy_lifetime));
        assertEquals("Monthly subscription", text(premium, R.id.buy_month));
        assertEquals("Yearly subscription", text(premium, R.id.buy_year));

        // Tapping the yearly button must reach the service: the SKU stays pending there, yet the
        // user sees a failure message and premium stays off.
        premium.findViewById(R.id.buy_year).performClick();
        shadowOf(getMainLooper()).idle();
        // Only the ".year" suffix is checked, so the rest of the SKU is free to change.
        assertTrue(billing.getPendingSku().endsWith(".year"));
        assertTrue(text(premium, R.id.premium_message).startsWith("Purchase failed: Billing is unavailable"));
        assertFalse(AdManager.isPremium());

        // The settings' premium pane opens the same screen.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.learn_premium).performClick();
        // getNextStartedActivity returns the intent the click queued; only its target class is
        // compared.
        assertEquals(PremiumActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPaidStateSetByTheTestHidesThePremiumEntries() {
        // Written before any activity is built, so every screen built after it starts in the paid
        // state.
        Prefs.putBoolean("iab_state_web_cast", true); // test code only: the stand-in never sells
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
        // Built again after FLAG_DEBUGGABLE is set, because developer_op stays GONE otherwise, as
        // SettingsTest checks.
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.developer_op).performClick();
        // The click clears the paid flag, so AdManager no longer reports premium.
        assertFalse(AdManager.isPremium());
    }
}
