/*
 * Application singleton that sets up discovery, crash reporting and ads at startup, provides
 * helpers to run work on the main thread or on one background thread, and forces a chosen locale
 * onto its resources. attachBaseContext runs before onCreate, so the locale is computed there and
 * reapplied on each getResources call. sInstance is set in onCreate, and initInstance can set it
 * earlier from any context whose application context is this class.
 */
package com.torsavia.cast.xcast;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.support.multidex.MultiDexApplication;

import com.torsavia.cast.core.discovery.DiscoveryManager;
import com.torsavia.cast.xcast.ad.AdController;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import unnamed.LanguageHelper;
import unnamed.AppUtils;
import unnamed.AppInitializer;
import unnamed.CrashReporter;
import unnamed.ReportingKit;

public class MyApplication extends MultiDexApplication
{
    public static Context getAppContext() {
        return MyApplication.getInstance();
    }

    /**
     * Stores the instance only when the application context is this class; a null or foreign
     * context leaves sInstance unchanged.
     */
    public static void initInstance(Context context) {
        if (context != null) {
            context = context.getApplicationContext();
            if (context instanceof MyApplication)
                sInstance = (MyApplication) context;
        }
    }

    public static MyApplication getInstance() {
        return sInstance;
    }

    private static MyApplication sInstance;

    private Handler mainHandler;
    /**
     * A single thread, so tasks handed over from the main thread run one at a time in submission
     * order.
     */
    private Executor backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate()
    {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());

        // Until this runs, getInstance and getAppContext return null unless initInstance was
        // called first.
        sInstance = this;

        DiscoveryManager.init(this);
        AppInitializer.init();

        CrashReporter.init(this, new ReportingKit());

        com.cc.promote.c.a(new com.cc.promote.c.a().a("UA-XXXXXXXXX-X", "UA-XXXXXXXXX-X"));

        AdController.getInstance().init(sInstance);
    }

    /**
     * Runs the task inline when already on the main thread; otherwise it is queued on the main
     * looper and may run after this returns.
     */
    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else
            mainHandler.post(runnable);
    }

    /**
     * The reverse of runOnMainThread: off the main thread the task runs inline on the caller's
     * thread.
     */
    public void runInBackground(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            backgroundExecutor.execute(runnable);
        else
            runnable.run();
    }

    public void postDelayed(Runnable runnable, long delay) {
        mainHandler.postDelayed(runnable, delay);
    }

    public void removeCallbacks(Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    private Locale currentLocale;
    public Locale getLocale() {
        return currentLocale;
    }
    public void updateLocale(Context context) {
        currentLocale = AppUtils.getLocale(context, LanguageHelper.getLanguageIndex(context));
    }

    @Override
    protected void attachBaseContext(Context base) {
        // currentLocale is null until this call, and applyLocale ignores a null locale, so the
        // locale must be computed before it is applied.
        updateLocale(base);
        applyLocale(base.getResources(), currentLocale);
        super.attachBaseContext(base);
    }

    @Override
    public Resources getResources()
    {
        Resources resources = super.getResources();
        applyLocale(resources, currentLocale);
        return resources;
    }

    public static void applyLocale(Resources resources, Locale locale)
    {
        if (resources == null || locale == null)
            return;
        Configuration configuration = resources.getConfiguration();
        // Returning early on an equal locale stops getResources from calling updateConfiguration
        // on every access.
        if (locale.equals(configuration.locale))
            return;

        // From API 24 the locale list is also set and made the process default; older versions set
        // only the single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            configuration.setLocale(locale);
            LocaleList localeList = new LocaleList(locale);
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            configuration.setLocale(locale);
        }

        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
