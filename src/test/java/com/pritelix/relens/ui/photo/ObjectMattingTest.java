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

@RunWith(RobolectricTestRunner.class)
public class ObjectMattingTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void cutOutIsSavedOnTheChosenColourAndOnTheCheckerboard() throws Exception {
        photos.add("me.png", PhotoFlow.person(), 0);
        photos.startLoggedIn();
        app.click(R.id.cardObjectMatting);
        photos.pickNewest();
        app.waitFor(() -> app.shown(R.id.layoutControls));
        Bitmap cutOut = shown(app.main.findViewById(R.id.imageViewResult));
        assertEquals(0, Color.alpha(cutOut.getPixel(5, 5)));
        assertColor(PhotoFlow.SKIN, cutOut.getPixel(120, 110));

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
        assertColor(0xFFE0E0E0, saved.getPixel(8, 8));
        assertColor(0xFFF5F5F5, saved.getPixel(24, 8));
        assertColor(PhotoFlow.SKIN, saved.getPixel(150, 110));
        assertColor(0xFFF5F5F5, saved.getPixel(90, 110));
    }
}
