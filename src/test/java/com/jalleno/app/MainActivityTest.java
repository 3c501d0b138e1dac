/*
 * Checks the app's launcher wiring under Robolectric: the package's launch intent resolves to
 * MainActivity, which reaches RESUMED once built and set up, and the application's label, the
 * activity's theme and the icon point at the expected resources.
 */
package com.jalleno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherOpensMainActivity() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageManager pm = ctx.getPackageManager();
        // Taken from the manifest's launcher entry; without one this is null and the next line
        // fails.
        Intent launch = pm.getLaunchIntentForPackage(ctx.getPackageName());
        // setup() drives create, start, resume and visible, so the lifecycle check below can
        // expect RESUMED.
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        assertEquals(MainActivity.class, activity.getClass());
        assertEquals(Stage.RESUMED, ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity));
        assertEquals(ctx.getString(R.string.app_name), ctx.getApplicationInfo().loadLabel(pm).toString());
        assertEquals(R.style.AppTheme, pm.getActivityInfo(launch.getComponent(), 0).getThemeResource());
        assertEquals(R.mipmap.ic_launcher, ctx.getApplicationInfo().icon);
        // Checks the icon resource actually loads, not only that its id is set.
        assertNotNull(ctx.getDrawable(R.mipmap.ic_launcher));
    }
}
