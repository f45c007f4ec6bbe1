/*
 * A single Robolectric test that finds the launcher activity through the package manager and runs
 * it through its full lifecycle. It drains the main looper, follows at most one activity start,
 * and then reports on whichever screen ended up shown.
 */
package com.torsavia.cast.xcast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric, with a
 * VIEW intent when -Durl= is given, prints the screen's title and visible texts and writes a
 * screenshot to -Dshot= (default target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app, so found.get(0) is its first launcher activity.
        // With none, get throws IndexOutOfBoundsException.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        Class<? extends Activity> main = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        String url = System.getProperty("url", "");
        // A given url replaces the launcher intent entirely, so the VIEW intent carries no MAIN
        // action or LAUNCHER category. setClass below still aims it at the launcher activity.
        Intent intent = url.isEmpty() ? launcher : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity activity = Robolectric.buildActivity(main, intent.setClass(RuntimeEnvironment.getApplication(), main)).setup().get();
        // Runs work posted to the main thread, such as a forward to another screen, before the
        // started-activity queue is read.
        ShadowLooper.idleMainLooper();
        // A shared link or opened media is forwarded to another screen: that screen is shown.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity shown = activity;
        // Only the first started activity is followed. An implicit one, without a component, is
        // ignored, and the launcher screen is reported.
        if (next != null && next.getComponent() != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + " - " + shown.getTitle());
        printTexts(shown.getWindow().getDecorView());
        View root = shown.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view still has zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String shot = System.getProperty("shot", "target/start.png");
        // A relative path resolves against the test's working directory, and FileOutputStream
        // throws FileNotFoundException when the parent directory does not exist.
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + shot);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so only on-screen texts
        // print, in depth-first order.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
