/*
 * Checks that the app's launcher entry opens WebHomeActivity, then starts that activity under
 * Robolectric. It asserts that the tile grid holds 12 items and lays out at least one, that the
 * line indicator exists, and that the navigation drawer has the video and iptv items and shows
 * version v1.0 in its header.
 */
package com.torsavia.cast.xcast;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WebHomeActivityTest {
    @Test
    public void launcherShowsTilesAndDrawer() {
        // Limiting the launcher intent to the app's own package keeps other apps' launchers out of
        // the query, so get(0) is this app's first match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(WebHomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before they are looked up.
        WebHomeActivity activity = Robolectric.buildActivity(WebHomeActivity.class, launcher).setup().get();

        RecyclerView tiles = activity.findViewById(R.id.recyclerView);
        assertEquals(12, tiles.getAdapter().getItemCount());
        // A child count above zero shows that rows were actually laid out, not only counted by the
        // adapter.
        assertTrue(tiles.getChildCount() > 0);
        assertNotNull(activity.findViewById(R.id.line_indicator));

        NavigationView drawer = activity.findViewById(R.id.nav_view);
        assertNotNull(drawer.getMenu().findItem(R.id.video));
        assertNotNull(drawer.getMenu().findItem(R.id.iptv));
        TextView version = drawer.getHeaderView(0).findViewById(R.id.version_name);
        assertEquals("v1.0", version.getText().toString());
    }
}
