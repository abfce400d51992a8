/*
 * Exercises the portrait cut-out screen. A picture from the temporary gallery is cut out and shown
 * over a separate background view. The first test switches backgrounds by a gallery pick and by
 * colour tiles, drags the cut-out, and reads pixels of the saved file. The second leaves while the
 * cut-out runs, and later during a save. The third checks that a picture with no person returns to
 * the selection grid with a toast.
 */
package com.pritelix.relens.ui.photo;

import static com.pritelix.relens.ui.photo.PhotoFlow.assertColor;
import static com.pritelix.relens.ui.photo.PhotoFlow.shown;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PortraitMattingTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void cutOutTakesEachBackgroundMovesAndIsSavedOnTheChosenOne() throws Exception {
        Bitmap field = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        field.eraseColor(Color.rgb(30, 160, 60));
        // bg.png is 60 seconds older than me.png, so pickNewest, which takes the first grid tile,
        // picks the portrait and not the field.
        photos.add("bg.png", field, 60);
        photos.add("me.png", PhotoFlow.person(), 0);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardPortraitMatting);
        photos.pickNewest();
        app.waitFor(() -> app.shown(R.id.layoutControls));
        ImageView background = app.main.findViewById(R.id.imageViewBackground);
        ImageView portrait = app.main.findViewById(R.id.imageViewResult);
        assertEquals(0xFFE0E0E0, shown(background).getPixel(5, 5));
        // Pixel (5, 5) lies in person()'s plain background, so the cut-out is transparent there.
        // The face centre at (120, 110) keeps the skin colour.
        assertEquals(0, Color.alpha(shown(portrait).getPixel(5, 5)));
        assertColor(PhotoFlow.SKIN, shown(portrait).getPixel(120, 110));

        // The stand-in gallery numbers its files by name: bg.png is 1.
        photos.galleryBackground(1);
        // After the gallery pick the background view shows the field's green at the same pixel.
        assertEquals(field.getPixel(5, 5), shown(background).getPixel(5, 5));

        photos.background(5);
        int red = Color.rgb(220, 0, 0);
        // A colour tile is read back from the view's ColorDrawable background, not from its
        // bitmap.
        assertEquals(red, ((ColorDrawable) background.getBackground()).getColor());
        photos.drag(60);
        Bitmap saved = photos.save(R.id.btnSave);
        // The saved file keeps the portrait's width of 240.
        assertEquals(240, saved.getWidth());
        assertColor(red, saved.getPixel(5, 5));
        // 60 px on the screen are about 57 in the picture: the shirt (x 55 to 185) moved right once.
        assertColor(red, saved.getPixel(70, 250));
        // x 70 falls left of the moved shirt's new edge, near 55 + 57 = 112, so it shows red. x
        // 130 is inside the shirt both before and after the move (about 112 to 242), so it stays
        // the shirt colour.
        assertColor(PhotoFlow.SHIRT, saved.getPixel(130, 250));
    }

    @Test
    public void leavingWhileTheCutOutOrTheSaveRunsKeepsTheSave() throws Exception {
        photos.add("me.png", PhotoFlow.person(), 0);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardPortraitMatting);
        photos.pickNewest();
        app.waitFor(() -> app.destination() == R.id.portraitMattingFragment);
        // Back comes right after arrival, without waiting for layoutControls, so the cut-out is
        // still being made when the screen goes.
        app.back();
        app.settle();
        assertEquals(R.id.photoSelectionFragment, app.destination());

        photos.pickNewest();
        app.waitFor(() -> app.shown(R.id.layoutControls));
        photos.background(4);
        // The tile-4 colour at the corner of the file returned after Back shows that the save
        // completed once the screen was gone.
        assertColor(Color.rgb(67, 142, 219), photos.saveAndLeave(R.id.btnSave).getPixel(5, 5));
        assertEquals(R.id.photoSelectionFragment, app.destination());
    }

    @Test
    public void photoWithoutSubjectShowsNoPortraitDetected() throws Exception {
        Bitmap sky = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        sky.eraseColor(Color.rgb(120, 170, 200));
        // A single flat colour with nothing to cut out. The test expects the no-portrait toast and
        // a return to the grid.
        photos.add("sky.png", sky, 0);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardPortraitMatting);
        photos.pickNewest();
        String message = app.main.getString(R.string.no_portrait_detected);
        app.waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(R.id.photoSelectionFragment, app.destination());
    }
}
