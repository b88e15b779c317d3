package com.rentevio.ik.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rentevio.skyworthled.teacher.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * On a screen too narrow for one 144dp column beside the menu.
     */
    @Test
    @Config(qualifiers = "w300dp")
    public void starredFileIsListedOpensAsItsUriAndIsCleared() throws Exception {
        final File photo = new File(folder.newFolder("DCIM"), "photo.jpg");
        FtpTransferTest.write(photo, 1000);
        MediaFiles.register(photo);
        FileViewer viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        final View menu = viewer.findViewById(R.id.menuLayout);

        menu.findViewById(R.id.image).performClick();
        RecyclerView list = FtpTransferTest.list(viewer);
        assertEquals(1, FtpTransferTest.names(list).size());
        final View star = FtpTransferTest.row(list, "photo.jpg").findViewById(R.id.favourite);
        assertTrue(star.isShown());
        star.performClick();
        assertTrue(star.isActivated());

        menu.findViewById(R.id.favourite).performClick();
        list = FtpTransferTest.list(viewer);
        FtpTransferTest.settle();
        assertEquals("photo.jpg", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
        list.getChildAt(0).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Uri.fromFile(photo), shadowOf(viewer).getResultIntent().getParcelableExtra("uri"));

        viewer = Robolectric.buildActivity(FileViewer.class).setup().get();
        list = FtpTransferTest.list(viewer);
        FtpTransferTest.settle();
        assertEquals(1, list.getChildCount());
        shadowOf(viewer).clickMenuItem(R.id.action_clear);
        FtpTransferTest.settle();
        final DialogFragment dialog = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("dialog");
        FtpTransferTest.find(dialog.getView(), viewer.getString(android.R.string.ok)).performClick();
        FtpTransferTest.settle();
        assertEquals(0, list.getChildCount());
    }
}
