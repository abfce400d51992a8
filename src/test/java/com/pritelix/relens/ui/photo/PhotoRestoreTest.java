/*
 * Drives the photo-restore screen through the UI. The PhotoFlow rule shares this AppDriver, so its
 * helpers act on the activity that app started. Those helpers fill a temporary gallery folder, log
 * in and pick the newest picture. Each test then taps Restore and checks the before and after
 * image views, the file Save writes under Pictures/ReLens, and the toasts. One test leaves mid-run
 * to check the save still lands, and one checks the guard for when no option is chosen.
 */
package com.pritelix.relens.ui.photo;

import static com.pritelix.relens.ui.photo.PhotoFlow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PhotoRestoreTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void sharpenShowsBeforeAndAfterAndSaveWritesTheResult() throws Exception {
        // openLoggedIn adds the 240 x 320 person() picture as me.png, logs a fresh account in,
        // clicks the restore card and confirms that picture on the selection grid.
        photos.openLoggedIn(R.id.cardPhotoRestore);
        app.waitFor(() -> app.destination() == R.id.photoRestoreFragment);
        app.click(R.id.btnRestore);
        app.waitFor(() -> app.shown(R.id.btnSave));
        assertTrue(app.shown(R.id.divider));
        // The original view keeps the picked picture's own width of 240.
        assertEquals(240, shown(app.main.findViewById(R.id.imageViewOriginal)).getWidth());
        // The stand-in server's "scale" doubles the picture.
        Bitmap after = shown(app.main.findViewById(R.id.imageViewProcessed));
        assertEquals(480, after.getWidth());

        app.click(R.id.btnSave);
        app.waitFor(() -> app.main.getString(R.string.save_photo_success).equals(ShadowToast.getTextOfLatestToast()));
        // The test takes the first listed entry as the only file written. 480 x 640 is 240 x 320
        // with both sides doubled, which shows the file holds the processed image, not the
        // original.
        File[] saved = new File(photos.getRoot(), "Pictures/ReLens").listFiles();
        Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(480, file.getWidth());
        assertEquals(640, file.getHeight());
    }

    @Test
    public void leavingWhileTheRestoreOrTheSaveRunsKeepsTheSave() throws Exception {
        photos.openLoggedIn(R.id.cardPhotoRestore);
        app.waitFor(() -> app.destination() == R.id.photoRestoreFragment);
        // performClick and an immediate back, without idling in between, leave the screen while
        // Restore is still running. The test then only needs the app to land on the selection
        // grid.
        app.main.findViewById(R.id.btnRestore).performClick();
        app.back();
        app.settle();
        assertEquals(R.id.photoSelectionFragment, app.destination());

        // Picking again reopens the restore screen for a second round, which leaves during the
        // save instead.
        photos.pickNewest();
        app.waitFor(() -> app.destination() == R.id.photoRestoreFragment);
        app.click(R.id.btnRestore);
        app.waitFor(() -> app.shown(R.id.btnSave));
        // saveAndLeave returns the file that appeared after Back. Its width of 480 shows the
        // processed picture was still written after the screen went away.
        assertEquals(480, photos.saveAndLeave(R.id.btnSave).getWidth());
        assertEquals(R.id.photoSelectionFragment, app.destination());
    }

    @Test
    public void restoreWithNoOptionAsksForOne() throws Exception {
        // This test skips the login that openLoggedIn does and reaches the restore screen logged
        // out.
        photos.add("me.png", PhotoFlow.person(), 0);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardPhotoRestore);
        photos.pickNewest();
        app.waitFor(() -> app.destination() == R.id.photoRestoreFragment);
        // Sharpen is chosen on arrival; tapping it again leaves no option.
        app.click(R.id.chipSharpen);
        app.click(R.id.btnRestore);
        // The toast asks for an option and the progress bar stays hidden, so tapping Restore with
        // nothing chosen starts no work.
        assertEquals(app.main.getString(R.string.please_select_restore_option), ShadowToast.getTextOfLatestToast());
        assertFalse(app.shown(R.id.progressBar));
    }
}
