/*
 * Tests the settings screen and the actions around it: language switching with activity restarts,
 * the forward-interval and HLS preferences, the battery-optimization guide, the help and policy
 * pages, the feedback mail, sharing, and the timing rules of the rate dialog. Dialogs are found
 * through ShadowDialog after idling the main looper. Each choice is checked both on screen and in
 * Prefs, where other screens read it. Several tests rebuild SettingActivity after changing device
 * state, so the new state is present at setup. The rate tests keep one WebHomeActivity controller
 * and cycle pause and resume to run its delayed check again.
 */
package com.torsavia.cast.xcast;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.time.Duration;
import java.util.Scanner;

import unnamed.LanguageHelper;
import unnamed.Prefs;

import static android.os.Looper.getMainLooper;
import static com.torsavia.cast.xcast.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the help page, rate / share / feedback, from the web home screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The test application; its resources show whether a language change reached the whole app.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles first so that a dialog posted by a click has been shown before ShadowDialog is asked.
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    private static AlertDialog latestDialog() {
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks list row `row` of the latest dialog, passing it as both position and id, then idles
     * so the work the item handler posted runs.
     */
    private static void chooseRow(int row) {
        latestDialog().getListView().performItemClick(null, row, row);
        shadowOf(getMainLooper()).idle();
    }

    /** Dialog buttons answer through the dialog's handler. */
    private static void click(View button) {
        button.performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "fr")
    public void languageRestartsSettingsInEnglishAndAutoGoesBackToTheSystemLocale() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, TestSupport.drawer(R.id.setting, SettingActivity.class)).setup().get();
        assertTrue(text(settings, R.id.language_tv_desc).startsWith("Auto"));

        settings.findViewById(R.id.language).performClick();
        assertEquals(2, latestDialog().getListView().getCount()); // "Auto" and English, the texts that ship
        // Row 1 is English and is stored as language index 0, one less than its row. Row 0,
        // "Auto", is stored as -1, as checked further down.
        chooseRow(1);
        assertEquals(0, LanguageHelper.getLanguageIndex(app));
        // A language choice finishes this screen; the restarted SettingActivity is taken from the
        // next started intent.
        assertTrue(settings.isFinishing());
        SettingActivity english = TestSupport.startNextActivity(SettingActivity.class);
        assertEquals("en", english.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The application's resources are checked as well as the new activity's, so the locale
        // must be applied app-wide and not only to the restarted screen.
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
        assertEquals("English", text(english, R.id.language_tv_desc));
        assertEquals("Settings", english.getSupportActionBar().getTitle().toString());

        english.findViewById(R.id.language).performClick();
        chooseRow(0);
        assertEquals(-1, LanguageHelper.getLanguageIndex(app));
        SettingActivity auto = TestSupport.startNextActivity(SettingActivity.class);
        // With "Auto" the app follows the qualifier's fr locale again.
        assertEquals("fr", auto.getResources().getConfiguration().locale.getLanguage());
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void intervalAndHlsChoicesAreStoredWhereThePlayerAndLauncherReadThem() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // 15 seconds before any choice is made.
        assertEquals(15, SettingActivity.getForwardInterval());
        settings.findViewById(R.id.forward_zone).performClick();
        // Row 3 of the interval list is 120 seconds, shown on the row as "120s".
        chooseRow(3);
        assertEquals(120, SettingActivity.getForwardInterval());
        assertEquals("120s", text(settings, R.id.forward_interval));

        settings.findViewById(R.id.convert_switch).performClick();
        assertTrue(Prefs.getBoolean("convert_m3u", false));
        // The first click turns ask_always off, stored as false.
        settings.findViewById(R.id.ask_cb).performClick();
        assertFalse(Prefs.getBoolean("ask_always", true));
        // A remembered always_do choice is set first, to show that turning ask_always back on
        // clears it: afterwards ask_always is true and always_do is false.
        Prefs.putBoolean("always_do", true);
        settings.findViewById(R.id.ask_cb).performClick();
        assertTrue(Prefs.getBoolean("ask_always", false));
        assertFalse(Prefs.getBoolean("always_do", true));
    }

    @Test
    public void batteryRowOpensThePlainGuideOrTheVendorsAndHidesWhenIgnored() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.battery_zone).performClick();
        AlertDialog guide = latestDialog();
        assertTrue(((TextView) guide.findViewById(R.id.pg_battery_opt_tip_2)).getText().toString().contains("XCast"));
        guide.findViewById(R.id.btn_setup).performClick();
        // With no vendor match, setup opens the platform's battery-optimization list.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // Once the manufacturer is set and that vendor's activity is registered in the package
        // manager, the same button targets the vendor component and passes this package's name as
        // the package_name extra.
        ShadowBuild.setManufacturer("Xiaomi");
        ComponentName vendor = new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.battery_zone).performClick();
        latestDialog().findViewById(R.id.btn_setup).performClick();
        Intent setup = shadowOf(settings).getNextStartedActivity();
        assertEquals(vendor, setup.getComponent());
        assertEquals(app.getPackageName(), setup.getStringExtra("package_name"));

        // Once the power manager reports the app as ignored, a freshly built screen hides the row.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.battery_zone).getVisibility());
    }

    @Test
    public void helpPolicyFeedbackAndVersionFromSettings() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("Version 1.0", text(settings, R.id.version));
        // Hidden because this test leaves the application non-debuggable, unlike PremiumTest,
        // which sets FLAG_DEBUGGABLE.
        assertEquals(View.GONE, settings.findViewById(R.id.developer_op).getVisibility());

        settings.findViewById(R.id.help).performClick();
        WebActivity help = TestSupport.startNextActivity(WebActivity.class);
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        settings.findViewById(R.id.policy).performClick();
        WebActivity policy = TestSupport.startNextActivity(WebActivity.class);
        assertEquals("file:///android_asset/policy.html", shadowOf((WebView) policy.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("Privacy policy", policy.getSupportActionBar().getTitle());

        settings.findViewById(R.id.feedback).performClick();
        AlertDialog feedback = latestDialog();
        // Send is disabled while the text box is empty. Setting text enables it, which the click
        // below relies on.
        assertFalse(feedback.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) feedback.findViewById(R.id.suggest_feedback_et)).setText("Stutters on my TV");
        click(feedback.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // The body is the typed text, a blank line, then "page:" and the calling page, here
        // setting_page. From the rate flow in the home screen the body is the text alone.
        assertEquals("Stutters on my TV\n\npage:setting_page", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("XCast feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void helpPageOpensAtTheCallersAnchor() throws Exception {
        Intent page = new Intent(app, WebBrowser.class).putExtra("extra_url", "http://127.0.0.1:1/");
        ActivityController<WebBrowser> controller = Robolectric.buildActivity(WebBrowser.class, page).setup();
        WebBrowser browser = controller.get();
        // The FAQ item opens help at the anchor for the web browser, web_play.
        shadowOf(browser).clickMenuItem(R.id.faq);
        WebActivity help = TestSupport.startNextActivity(WebActivity.class);
        // Destroyed so its fragment leaves the app's buses.
        controller.pause().stop().destroy();
        assertEquals("file:///android_asset/help.html#web_play", shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        // Reads help.html whole: the \A delimiter makes Scanner return the entire stream as one
        // token. Both anchors must exist, so links to #web_play or #play land on real elements.
        try (InputStream in = app.getAssets().open("help.html")) {
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html.contains("id=\"web_play\"") && html.contains("id=\"play\""));
        }
    }

    @Test
    public void shareFromDrawerOffersTheStoreLink() {
        // For share, TestSupport.drawer is given no activity class and returns the chooser intent
        // the item started.
        Intent chooser = TestSupport.drawer(R.id.share, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The store link must be followed by a newline inside the shared text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + app.getPackageName() + "\n"));
    }

    /**
     * Pausing and resuming runs the home screen's resume check again, and idling three seconds
     * lets a delayed dialog appear. Callers then check whether a new dialog appeared or not.
     */
    private void showsAfterThreeSeconds(ActivityController<WebHomeActivity> home) {
        home.pause().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * Text of the dialog's standard message view, used to tell the full rate dialog from the
     * simple one.
     */
    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A store app that answers market:// links (none is installed under Robolectric). */
    private void registerStore() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
    }

    @Test
    public void rateDialogFollowsItsRules() throws Exception {
        registerStore();

        // Two successful casts: the full dialog shows 3 s after the screen is up.
        Prefs.putInt("RateCastCount", 2);
        ActivityController<WebHomeActivity> home = Robolectric.buildActivity(WebHomeActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog first = latestDialog();
        assertEquals("Enjoying XCast?", message(first));
        // This key holds the millisecond time the dialog was last shown; the test later writes it
        // to move that time back or to zero it.
        long shownAt = Prefs.getLong("kZYyeQdS", 0);
        assertTrue(shownAt > 0 && shownAt <= System.currentTimeMillis());
        assertEquals(1, Prefs.getInt("showRateCount", 0));
        assertEquals(0, Prefs.getInt("RateCastCount", -1));
        first.dismiss();

        // Five more casts, but within ten minutes of the last dialog: none.
        Prefs.putInt("RateCastCount", 5);
        showsAfterThreeSeconds(home);
        // The same instance means no new dialog was shown: five casts are not enough inside the
        // ten-minute gap.
        assertSame(first, latestDialog());
        // Ten minutes later it shows; "Yes" opens the store page and stops the prompts.
        Prefs.putLong("kZYyeQdS", System.currentTimeMillis() - 11 * 60 * 1000L);
        showsAfterThreeSeconds(home);
        AlertDialog second = latestDialog();
        assertNotSame(first, second);
        click(second.getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Prefs.getBoolean("hasRated", false));
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(home.get()).getNextStartedActivity().getDataString());

        // After rating, a high count and a zeroed time still show nothing, and the drawer's rate
        // item is hidden.
        Prefs.putInt("RateCastCount", 9);
        Prefs.putLong("kZYyeQdS", 0);
        showsAfterThreeSeconds(home);
        assertSame(second, latestDialog());
        NavigationView drawer = home.get().findViewById(R.id.nav_view);
        assertFalse(drawer.getMenu().findItem(R.id.rate_us).isVisible());
    }

    @Test
    public void simpleRateDialogOnceADayLaterAndNotReallyLeadsToFeedback() throws Exception {
        registerStore();

        // No cast yet, first seen more than a day ago: the simple dialog, once.
        Prefs.putLong("retain_time", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        ActivityController<WebHomeActivity> home = Robolectric.buildActivity(WebHomeActivity.class).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        AlertDialog simple = latestDialog();
        assertEquals(app.getString(R.string.rate_desc), message(simple));
        // Once shown, retain_time is set to Long.MAX_VALUE, so the age check can never pass again.
        assertEquals(Long.MAX_VALUE, Prefs.getLong("retain_time", 0));
        click(simple.getButton(AlertDialog.BUTTON_NEGATIVE));
        Prefs.putLong("kZYyeQdS", 0);
        showsAfterThreeSeconds(home);
        // Even with the shown time cleared there is no new dialog, because of the maximal
        // retain_time.
        assertSame(simple, latestDialog());

        // The drawer's rate item: "Not really" asks for feedback, which ends in a mail.
        NavigationView drawer = home.get().findViewById(R.id.nav_view);
        // Called directly with the menu item rather than by clicking in the drawer.
        home.get().onNavigationItemSelected(drawer.getMenu().findItem(R.id.rate_us));
        // "Not really" on the rate dialog opens a prompt; its positive button then opens the
        // feedback dialog.
        click(latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        click(latestDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        AlertDialog feedback = latestDialog();
        ((EditText) feedback.findViewById(R.id.suggest_feedback_et)).setText("More TVs please");
        click(feedback.getButton(AlertDialog.BUTTON_POSITIVE));
        Intent mail = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // From here the body is the text alone, without the page suffix that the settings path
        // adds.
        assertEquals("More TVs please", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The feedback route does not count as rating.
        assertFalse(Prefs.getBoolean("hasRated", false));
    }
}
