/*
 * Tests object matting on a person photo, with a green 300 × 200 bg.png added as a possible
 * background. The cut-out is transparent around the subject with skin at (120, 110). Saves are
 * checked on a solid colour and, after a drag, on the checkerboard. A two-finger gesture checks
 * that the cut-out follows only the remaining finger after one lifts. The second test saves and
 * leaves at once.
 */
package com.pritelix.relens.ui.photo;

import static com.pritelix.relens.ui.photo.PhotoFlow.assertColor;
import static com.pritelix.relens.ui.photo.PhotoFlow.shown;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectMattingTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void cutOutIsSavedOnTheChosenColourAndOnTheCheckerboard() throws Exception {
        Bitmap field = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        field.eraseColor(Color.rgb(30, 160, 60));
        photos.add("bg.png", field, 60);
        photos.openLoggedIn(R.id.cardObjectMatting);
        app.waitFor(() -> app.shown(R.id.layoutControls));
        Bitmap cutOut = shown(app.main.findViewById(R.id.imageViewResult));
        // Alpha 0 at (5, 5) means the area around the subject is cut away.
        assertEquals(0, Color.alpha(cutOut.getPixel(5, 5)));
        assertColor(PhotoFlow.SKIN, cutOut.getPixel(120, 110));

        // A gallery picture (bg.png is 1), then a colour: the colour is saved.
        photos.galleryBackground(1);
        // The colour must replace the earlier gallery picture. It is set as a ColorDrawable on the
        // background view, and the cast fails otherwise.
        photos.background(4);
        int blue = Color.rgb(67, 142, 219);
        ImageView background = app.main.findViewById(R.id.imageViewBackground);
        assertEquals(blue, ((ColorDrawable) background.getBackground()).getColor());
        Bitmap saved = photos.save(R.id.btnSave);
        assertColor(blue, saved.getPixel(5, 5));
        assertColor(PhotoFlow.SKIN, saved.getPixel(120, 110));

        // Moved about 57 px right in the picture: the head (x 75 to 165) now spans 132 to 222.
        photos.drag(60);
        photos.background(1);
        saved = photos.save(R.id.btnSave);
        // The checkerboard differs between x 8 and x 24. (150, 110) lies inside the moved head and
        // (90, 110) is now left of it, so it shows the board.
        assertColor(0xFFE0E0E0, saved.getPixel(8, 8));
        assertColor(0xFFF5F5F5, saved.getPixel(24, 8));
        assertColor(PhotoFlow.SKIN, saved.getPixel(150, 110));
        assertColor(0xFFF5F5F5, saved.getPixel(90, 110));

        // Two fingers pan 40 px together, the second lifts, the first goes on 1 px: the cut-out
        // follows that 1 px only.
        ImageView view = app.main.findViewById(R.id.imageViewResult);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // Puts pointer index 1 into the action bits so the down and up events refer to the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        photos.touch(MotionEvent.ACTION_DOWN, x, y);
        photos.touch(MotionEvent.ACTION_POINTER_DOWN | second, x, y, x + 100, y);
        // The offset is read once both fingers are down, so only the moves that follow count.
        float before = translateX(view);
        photos.touch(MotionEvent.ACTION_MOVE, x + 40, y, x + 140, y);
        photos.touch(MotionEvent.ACTION_POINTER_UP | second, x + 40, y, x + 140, y);
        // If the 40 px pan were applied again after the lift, the 1 px check at 0.01 tolerance
        // would fail.
        photos.touch(MotionEvent.ACTION_MOVE, x + 41, y);
        photos.touch(MotionEvent.ACTION_UP, x + 41, y);
        assertEquals(before + 1, translateX(view), 0.01f);
    }

    @Test
    public void leavingWhileTheSaveRunsKeepsTheSave() throws Exception {
        photos.openLoggedIn(R.id.cardObjectMatting);
        app.waitFor(() -> app.shown(R.id.layoutControls));
        // Card 5 is red (220, 0, 0), and that colour must be in the file even though the screen is
        // left at once.
        photos.background(5);
        assertColor(Color.rgb(220, 0, 0), photos.saveAndLeave(R.id.btnSave).getPixel(5, 5));
        assertEquals(R.id.photoSelectionFragment, app.destination());
    }

    /**
     * Returns the x translation from the nine values of the image matrix, which is how far the
     * cut-out has been panned.
     */
    private static float translateX(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }
}
