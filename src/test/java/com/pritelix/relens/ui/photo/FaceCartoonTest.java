/*
 * Runs the face cartoon flow. Start opens a compare screen with the original and processed
 * pictures side by side, and a divider with labels placed from the container width. The screen
 * must survive recreate(). Save writes a file whose name starts with "restored_" into PhotoFlow's
 * folder and returns to the cartoon screen. Other cases cover leaving during a save and starting
 * while logged out.
 */
package com.pritelix.relens.ui.photo;

import static com.pritelix.relens.ui.photo.PhotoFlow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FaceCartoonTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void cartoonOpensTheCompareScreenAndSaveWritesIt() throws Exception {
        photos.openLoggedIn(R.id.cardFaceCartoon);
        app.waitFor(() -> app.destination() == R.id.faceCartoonFragment);
        app.click(R.id.btn_start_cartoon);
        app.waitFor(() -> app.destination() == R.id.photoCompareFragment);
        assertTrue(app.shown(R.id.divider));
        Bitmap before = shown(app.main.findViewById(R.id.imageViewOriginal));
        Bitmap after = shown(app.main.findViewById(R.id.imageViewProcessed));
        // sameAs compares pixels, so a difference shows the processing changed the picture.
        assertFalse(before.sameAs(after));
        View container = app.main.findViewById(R.id.compareContainer);
        // The divider and the labels stand at the middle once the screen is laid out.
        assertEquals(container.getWidth() / 2, app.main.findViewById(R.id.divider).getX(), 0);
        assertEquals(container.getWidth() / 2 + 16, app.main.findViewById(R.id.textAfter).getX(), 0);

        // Turning the device builds the screen again, from the same two pictures.
        app.recreate();
        assertEquals(R.id.photoCompareFragment, app.destination());
        // Drawing after recreate checks that the rebuilt screen has both pictures ready to draw.
        PhotoFlow.draw(app.main.findViewById(R.id.compareContainer));

        app.click(R.id.btnSave);
        app.waitFor(() -> app.destination() == R.id.faceCartoonFragment);
        assertEquals(app.main.getString(R.string.image_save_success), ShadowToast.getTextOfLatestToast());
        // This screen writes the file itself and hands its path to the gallery.
        File[] saved = photos.getRoot().listFiles((dir, name) -> name.startsWith("restored_"));
        // saved[0] needs at least one matching file. The decoded file must be 240 × 320.
        Bitmap file = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(240, file.getWidth());
        assertEquals(320, file.getHeight());
    }

    @Test
    public void leavingTheCompareScreenWhileTheSaveRunsKeepsTheSave() throws Exception {
        photos.openLoggedIn(R.id.cardFaceCartoon);
        app.waitFor(() -> app.destination() == R.id.faceCartoonFragment);
        app.click(R.id.btn_start_cartoon);
        app.waitFor(() -> app.destination() == R.id.photoCompareFragment);

        // Back comes straight after the click, with no wait. After settle() exactly one restored_
        // file must exist, so the save neither stopped nor ran twice.
        app.main.findViewById(R.id.btnSave).performClick();
        app.back();
        app.settle();
        assertEquals(R.id.faceCartoonFragment, app.destination());
        assertEquals(1, photos.getRoot().listFiles((dir, name) -> name.startsWith("restored_")).length);
    }

    @Test
    public void cartoonWithNobodyLoggedInAsksToLogIn() throws Exception {
        // Without logging in, start shows the login toast and the screen stays on the cartoon
        // fragment.
        photos.add("me.png", PhotoFlow.person(), 0);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardFaceCartoon);
        photos.pickNewest();
        app.waitFor(() -> app.destination() == R.id.faceCartoonFragment);
        app.click(R.id.btn_start_cartoon);
        assertEquals(app.main.getString(R.string.please_login_first), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.faceCartoonFragment, app.destination());
    }
}
