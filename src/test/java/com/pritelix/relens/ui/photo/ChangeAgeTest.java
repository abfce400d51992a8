/*
 * Opens the change-age screen as a logged-in user through PhotoFlow, which is built on the same
 * AppDriver. Picking an age chip replaces the picture with the server's result and enables save.
 * Saving writes that result, and chipNone brings back the original and disables save. The second
 * test leaves through the toolbar arrow while a save runs and checks the file is still written.
 */
package com.pritelix.relens.ui.photo;

import static com.pritelix.relens.ui.photo.PhotoFlow.assertColor;
import static com.pritelix.relens.ui.photo.PhotoFlow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChangeAgeTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void ageShowsTheServersResultAndSaveWritesIt() throws Exception {
        photos.openLoggedIn(R.id.cardChangeAge);
        app.waitFor(() -> app.destination() == R.id.changeAgeFragment);
        ImageView image = app.main.findViewById(R.id.imageView);
        // PLAIN is the colour of the unprocessed picture, sampled at (5, 5).
        assertColor(PhotoFlow.PLAIN, shown(image).getPixel(5, 5));

        app.click(R.id.chip70);
        // The save button becoming enabled marks the server's reply as applied.
        app.waitFor(() -> app.main.findViewById(R.id.btnSave).isEnabled());
        // The stand-in server makes a picture older by darkening it.
        int aged = shown(image).getPixel(5, 5);
        // Red must fall by more than 20 below PLAIN's red.
        assertTrue(Color.red(aged) < Color.red(PhotoFlow.PLAIN) - 20);

        // The saved bitmap must be 240 px wide and hold the same pixel that was on screen.
        Bitmap saved = photos.save(R.id.btnSave);
        assertEquals(240, saved.getWidth());
        assertColor(aged, saved.getPixel(5, 5));

        // Another age: the screen can still draw while the new picture is made.
        app.click(R.id.chip30);
        // The image is drawn on every poll, so any exception from drawing while the request is
        // pending fails the test.
        app.waitFor(() -> {
            PhotoFlow.draw(image);
            return app.main.findViewById(R.id.btnSave).isEnabled();
        });

        // chipNone needs no wait because it restores the original at once.
        app.click(R.id.chipNone);
        assertColor(PhotoFlow.PLAIN, shown(image).getPixel(5, 5));
        assertFalse(app.main.findViewById(R.id.btnSave).isEnabled());
    }

    @Test
    public void leavingWhileTheSaveRunsKeepsTheScreenDrawableAndTheSave() throws Exception {
        photos.openLoggedIn(R.id.cardChangeAge);
        app.waitFor(() -> app.destination() == R.id.changeAgeFragment);
        ImageView image = app.main.findViewById(R.id.imageView);
        app.click(R.id.chip70);
        app.waitFor(() -> app.main.findViewById(R.id.btnSave).isEnabled());
        int aged = shown(image).getPixel(5, 5);

        // Save, then the toolbar's back arrow before the save ends.
        app.main.findViewById(R.id.btnSave).performClick();
        Toolbar toolbar = app.main.findViewById(R.id.toolbar);
        ArrayList<View> arrow = new ArrayList<>();
        // The arrow has no id here, so it is found by its content description. get(0) needs at
        // least one match.
        toolbar.findViewsWithText(arrow, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        arrow.get(0).performClick();
        // The view is drawn after leaving, then settle() lets the pending save finish before the
        // file is checked for the aged colour.
        PhotoFlow.draw(image);
        app.settle();
        assertEquals(R.id.photoSelectionFragment, app.destination());
        assertColor(aged, photos.savedSince(List.of()).getPixel(5, 5));
    }
}
