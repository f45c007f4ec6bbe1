/*
 * Shows the settings screen and writes each choice straight to Prefs: language, M3U conversion,
 * ask-always, the forward-skip interval, plus rows for help, policy, feedback, premium and the
 * battery guide. onCreate builds the toolbar and views from stored prefs, onResume refreshes the
 * premium and battery rows, and onClick and onCheckedChanged route every tap. In debug mode the
 * activity binds BillingService in onCreate and unbinds in onDestroy, holding the service in
 * billingService while connected.
 */
package com.torsavia.cast.xcast;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torsavia.cast.xcast.iab.BillingBinder;
import com.torsavia.cast.xcast.iab.BillingService;
import com.zjlib.permissionguide.PermissionGuide;
import com.zjlib.permissionguide.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import unnamed.AppUtils;
import unnamed.AnalyticsConfig;
import unnamed.CastAnalytics;
import unnamed.DeviceCheck;
import unnamed.DialogHelper;
import unnamed.LanguageHelper;
import unnamed.Languages;
import unnamed.LogHelper;
import unnamed.Prefs;

public class SettingActivity extends BaseActivity
        implements ServiceConnection, View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Seconds per forward skip; position i pairs with intervalLabels[i], and the stored
     * "forward_space" pref indexes both, e.g. index 2 gives 60 and "60s".
     */
    public static final int[] FORWARD_INTERVALS = new int[] { 15, 30, 60, 120, 180, 300 };

    private String[] intervalLabels = new String[] {
            "15s", "30s", "60s", "120s", "180s", "300s"
    };

    private TextView languageDescView;
    private TextView forwardIntervalView;
    private View premiumPane;
    private View batteryZone;

    /**
     * Set only while bound in debug mode via onServiceConnected and cleared in
     * onServiceDisconnected, so it can be null when the developer row is tapped.
     */
    private BillingService billingService;

    /**
     * With no stored pref the default index 0 gives 15 seconds; the stored index has to stay
     * within 0..5 because the array has six entries.
     */
    public static int getForwardInterval() {
        return FORWARD_INTERVALS[Prefs.getInt("forward_space", 0)];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        setupToolbar();
        initViews();

        // Binding happens only in debug mode and onDestroy unbinds under the same check, so the
        // two conditions have to stay matched.
        if (DeviceCheck.isDebugMode(this)) {
            bindBillingService();
        }

        setupPermissionGuide();
    }

    private void setupPermissionGuide() {
        AnalyticsConfig config = new AnalyticsConfig();
        config.appIcon = R.mipmap.icon_app;
        config.name = getString(R.string.app_name_launcher);
        config.enabled = true;
        // init hands the icon, name and enabled flag to PermissionGuide before start runs with
        // this activity.
        PermissionGuide.getInstance().init(this, config);
        PermissionGuide.getInstance().start(this);
    }

    private void bindBillingService() {
        Intent service = new Intent(this, BillingService.class);
        bindService(service, this, BIND_AUTO_CREATE);
    }

    private void initViews() {
        findViewById(R.id.language).setOnClickListener(this);
        findViewById(R.id.help).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.policy).setOnClickListener(this);

        TextView versionTv = findViewById(R.id.version);
        versionTv.setText(getString(R.string.version, AppUtils.getVersionName()));

        View viewDeveloper = findViewById(R.id.developer_op);
        viewDeveloper.setVisibility(DeviceCheck.isDebugMode(this) ? View.VISIBLE : View.GONE);
        viewDeveloper.setOnClickListener(this);

        languageDescView = findViewById(R.id.language_tv_desc);
        // Index 0 of the list is the "auto" entry, so stored indices are shifted by one
        int languageIndex = LanguageHelper.getLanguageIndex(this);
        ++languageIndex;
        ArrayList<String> languageList = buildLanguageList();
        // An index outside the list falls back to the auto entry; e.g. stored -1 becomes 0 (auto),
        // stored 2 becomes 3, the third name in Languages.DISPLAY_NAMES.
        if (languageIndex < 0 || languageIndex >= languageList.size()) {
            languageIndex = 0;
        }
        languageDescView.setText(languageList.get(languageIndex));

        SwitchCompat convertSwitch = findViewById(R.id.convert_switch);
        convertSwitch.setChecked(Prefs.getBoolean("convert_m3u", false));
        convertSwitch.setOnCheckedChangeListener(this);

        AppCompatCheckBox askCb = findViewById(R.id.ask_cb);
        askCb.setChecked(Prefs.getBoolean("ask_always", true));
        askCb.setOnCheckedChangeListener(this);

        findViewById(R.id.forward_zone).setOnClickListener(this);
        forwardIntervalView = findViewById(R.id.forward_interval);
        int index = Prefs.getInt("forward_space", 0);
        // Reads the same index as getForwardInterval, so the label matches the interval actually
        // applied.
        forwardIntervalView.setText(intervalLabels[index]);

        findViewById(R.id.learn_premium).setOnClickListener(this);
        premiumPane = findViewById(R.id.premium_pane);

        batteryZone = findViewById(R.id.battery_zone);
        batteryZone.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rechecked on every resume so both rows update after returning from PremiumActivity or
        // the battery guide; the battery row hides once optimization is ignored or the device has
        // no guide.
        premiumPane.setVisibility(AdManager.isPremium() ? View.GONE : View.VISIBLE);

        batteryZone.setVisibility(PermissionUtils.isBatteryOptimizationIgnored(this) ||
                !DeviceCheck.isBatteryGuideSupported() ? View.GONE : View.VISIBLE);
    }

    private ArrayList<String> buildLanguageList() {
        ArrayList<String> languageList = new ArrayList<>(1 + Languages.DISPLAY_NAMES.length);

        // The auto entry names the system locale's language in that same language, read from
        // Resources.getSystem() rather than the app's own, possibly overridden, configuration.
        String auto = String.format(Locale.ENGLISH, "%s (%s)",
                getString(R.string.auto), Resources.getSystem().getConfiguration().locale.getDisplayLanguage(Resources.getSystem().getConfiguration().locale));
        languageList.add(auto);

        languageList.addAll(Arrays.asList(Languages.DISPLAY_NAMES));
        return languageList;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(R.string.setting);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
    }

    /**
     * Clears purchases only while the billing service is connected; otherwise nothing happens.
     */
    private void releaseBillingService() {
        if (billingService != null) {
            billingService.clearPurchases();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, marking it handled even when it is not the home button.
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language:
                showLanguageDialog();
                break;

            case R.id.help:
                startActivity(new Intent(this, WebActivity.class));
                break;

            // Opens the same WebActivity as help, differing only by the "content" extra set to
            // "Policy".
            case R.id.policy:
                Intent intent = new Intent();
                intent.setClass(this, WebActivity.class);
                intent.putExtra("content","Policy");
                startActivity(intent);
                break;

            case R.id.feedback:
                DialogHelper.showPageFeedback(this, "setting_page");
                break;

            case R.id.developer_op:
                releaseBillingService();
                LogHelper.log("Success");
                // Reached only from the developer row, which initViews shows just in debug mode;
                // after clearing purchases the "iab_state_web_cast" pref is reset to false.
                Prefs.putBoolean("iab_state_web_cast", false);
                break;

            case R.id.forward_zone:
                showForwardIntervalDialog();
                break;

            case R.id.learn_premium:
                PremiumActivity.start(this);
                break;

            case R.id.battery_zone:
                openBatteryPermission();
                break;
        }
    }

    private void openBatteryPermission() {
        // Checked again here because the permission state can change between onResume and the tap.
        if (!PermissionUtils.isBatteryOptimizationIgnored(this)) {
            PermissionGuide.getInstance().showGuide(this, false, true, false, true);
        }
    }

    private void showForwardIntervalDialog() {
        int index = Prefs.getInt("forward_space", 0);
        new AlertDialog.Builder(this, R.style.radio_button_style)
                .setSingleChoiceItems(intervalLabels, index, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen position is stored and shown at once; getForwardInterval
                        // picks it up on its next call.
                        dialog.dismiss();

                        Prefs.putInt("forward_space", which);
                        forwardIntervalView.setText(intervalLabels[which]);
                    }
                })
                .show();
    }

    private void showLanguageDialog() {
        // Same +1 shift as initViews, so the checked row lines up with the list that has auto at
        // position 0.
        final int current = LanguageHelper.getLanguageIndex(this) + 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.radio_button_style);
        final ArrayList<String> languageList = buildLanguageList();
        builder.setTitle(R.string.change_language_title)
                .setSingleChoiceItems(languageList.toArray(new String[languageList.size()]), current, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if (current != which) {
                            // Stores which minus one, so picking auto (position 0) stores -1,
                            // matching the shift used when reading.
                            LanguageHelper.setLanguageIndex(SettingActivity.this, which - 1);

                            // After updating the locale the activity finishes and starts a fresh
                            // copy of itself so its strings reload in the new language; picking
                            // the already checked row skips all of this.
                            MyApplication.getInstance().updateLocale(MyApplication.getAppContext());
                            finish();
                            Intent intent = new Intent(SettingActivity.this, SettingActivity.this.getClass());
                            SettingActivity.this.startActivity(intent);
                        }
                    }
                }).show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the ask checkbox and the convert switch use this listener, so any other id is the
        // M3U switch.
        if (buttonView.getId() == R.id.ask_cb) {
            Prefs.putBoolean("ask_always", isChecked);
            // Turning ask-always on also resets "always_do" to false; turning it off leaves that
            // pref as it was.
            if (isChecked) {
                Prefs.putBoolean("always_do", false);
            }
            CastAnalytics.sendClick("setting", "ask_always/" + (isChecked ? "on" : "off"));
        } else {
            Prefs.putBoolean("convert_m3u", isChecked);
            CastAnalytics.sendClick("setting", "convert_m3u/" + (isChecked ? "on" : "off"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (DeviceCheck.isDebugMode(this)) {
            unbindBillingService();
        }
    }

    private void unbindBillingService() {
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only a BillingBinder yields the service; any other binder leaves billingService
        // unchanged.
        if (service != null && service instanceof BillingBinder) {
            billingService = ((BillingBinder) service).getService();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        billingService = null;
    }
}
