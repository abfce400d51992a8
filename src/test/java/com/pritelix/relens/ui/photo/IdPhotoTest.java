/*
 * Tests the ID photo screen. The one-inch cut-out is 295 × 413 px, and each colour card repaints
 * the background sampled at (2, 2) while the face stays at (148, 142). Saves are checked straight
 * after a colour change and when leaving at once. Custom sizes are validated, and without login
 * the user is sent to login carrying the size.
 */
package com.pritelix.relens.ui.photo;

import static com.pritelix.relens.ui.photo.PhotoFlow.assertColor;
import static com.pritelix.relens.ui.photo.PhotoFlow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IdPhotoTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void oneInchCutOutTakesEachCardsColourAndSaveWritesIt() throws Exception {
        photos.openLoggedIn(R.id.cardIdPhoto, R.id.card_one_inch);
        app.waitFor(() -> app.shown(R.id.btn_save));
        ImageView result = app.main.findViewById(R.id.result_image);
        // The first result has a white background. The waits poll because recolouring arrives
        // later.
        app.waitFor(() -> shown(result).getPixel(2, 2) == Color.WHITE);
        assertEquals(295, shown(result).getWidth());
        assertEquals(413, shown(result).getHeight());

        // Each row pairs a card id with the ARGB colour expected at (2, 2). Each colour is awaited
        // before the next click. Coffee comes last, so it is the colour saved below.
        int[][] cards = {{R.id.color_blue, 0xFF00BFF3}, {R.id.color_red, Color.RED},
                {R.id.color_pink, 0xFFFFC0CB}, {R.id.color_green, 0xFFBCE3C5}, {R.id.color_coffee, 0xFF6F4E37}};
        for (int[] card : cards) {
            app.click(card[0]);
            app.waitFor(() -> shown(result).getPixel(2, 2) == card[1]);
        }
        // The photo is scaled to cover 295 x 413, so the head's centre moves to (148, 142).
        assertColor(PhotoFlow.SKIN, shown(result).getPixel(148, 142));

        Bitmap saved = photos.save(R.id.btn_save);
        assertEquals(295, saved.getWidth());
        assertColor(0xFF6F4E37, saved.getPixel(2, 2));
        assertColor(PhotoFlow.SKIN, saved.getPixel(148, 142));

        // Save straight after a colour: the new colour is saved.
        app.main.findViewById(R.id.color_blue).performClick();
        assertColor(0xFF00BFF3, photos.save(R.id.btn_save).getPixel(2, 2));
    }

    @Test
    public void leavingRightAfterAColourAndASaveKeepsTheSave() throws Exception {
        photos.openLoggedIn(R.id.cardIdPhoto, R.id.card_one_inch);
        app.waitFor(() -> app.shown(R.id.btn_save));

        app.main.findViewById(R.id.color_red).performClick();
        // A red chosen just before saveAndLeave must be the colour in the written file, and the
        // screen must be back on selection.
        assertColor(Color.RED, photos.saveAndLeave(R.id.btn_save).getPixel(2, 2));
        assertEquals(R.id.photoSelectionFragment, app.destination());
    }

    @Test
    public void customSizeIsCheckedAndWithoutLoginLeadsToLoginWithIt() throws Exception {
        photos.add("me.png", PhotoFlow.person(), 0);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardIdPhoto);
        // Empty fields give the invalid toast, and a width of 0 gives the must-be-positive toast.
        // 200 × 150 then goes through picking to login.
        app.click(R.id.btn_confirm_custom);
        assertEquals(app.main.getString(R.string.invalid_width_height), ShadowToast.getTextOfLatestToast());
        app.type(R.id.et_width, "0");
        app.type(R.id.et_height, "150");
        app.click(R.id.btn_confirm_custom);
        assertEquals(app.main.getString(R.string.width_height_must_positive), ShadowToast.getTextOfLatestToast());

        app.type(R.id.et_width, "200");
        app.click(R.id.btn_confirm_custom);
        photos.pickNewest();
        app.waitFor(() -> app.destination() == R.id.loginFragment);
        // The size and fromIdPhotoFragment flag are read from the current back stack entry's
        // arguments.
        Bundle args = Navigation.findNavController(app.main, R.id.nav_host_fragment)
                .getCurrentBackStackEntry().getArguments();
        assertTrue(args.getBoolean("fromIdPhotoFragment"));
        assertEquals(200, args.getInt("width"));
        assertEquals(150, args.getInt("height"));
    }
}
