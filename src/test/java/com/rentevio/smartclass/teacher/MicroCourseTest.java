package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import com.rentevio.Loopback;
import com.rentevio.skyworthled.teacher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MicroCourseTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void clickTile() throws Exception {
        com.rentevio.Loopback.bindableRemoteService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View tile = activity.findViewById(R.id.microCourse);
        assertTrue(tile.isShown());
        tile.performClick();
    }

    @Test
    public void theTileInstallsTheBundledAppThroughTheFileProvider() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        clickTile();
        final Intent[] install = new Intent[1];
        assertTrue(Loopback.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.rentevio.skyworthled.teacher.fileprovider", install[0].getData().getAuthority());
        assertTrue(install[0].getData().getPath().endsWith("/.temp/com.rentevio.microcoursefactory_3.apk"));
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void theTileLaunchesTheInstalledApp() throws Exception {
        final PackageInfo info = new PackageInfo();
        info.packageName = "com.rentevio.microcoursefactory";
        shadowOf(app.getPackageManager()).installPackage(info);
        clickTile();
        final Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.rentevio.microcoursefactory.MainActivity", launch.getComponent().getClassName());
        assertEquals(app.getPackageName(), launch.getStringExtra("come_from"));
    }
}
