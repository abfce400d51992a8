package com.pritelix.relens.ui.photo;

import static com.pritelix.relens.ui.photo.PhotoFlow.assertColor;
import static com.pritelix.relens.ui.photo.PhotoFlow.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChangeAgeTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void ageShowsTheServersResultAndSaveWritesIt() throws Exception {
        photos.add("me.png", PhotoFlow.person(), 0);
        photos.startLoggedIn();
        app.click(R.id.cardChangeAge);
        photos.pickNewest();
        app.waitFor(() -> app.destination() == R.id.changeAgeFragment);
        ImageView image = app.main.findViewById(R.id.imageView);
        assertColor(PhotoFlow.PLAIN, shown(image).getPixel(5, 5));

        app.click(R.id.chip70);
        app.waitFor(() -> app.main.findViewById(R.id.btnSave).isEnabled());
        // The stand-in server makes a picture older by darkening it.
        int aged = shown(image).getPixel(5, 5);
        assertTrue(Color.red(aged) < Color.red(PhotoFlow.PLAIN) - 20);

        Bitmap saved = photos.save(R.id.btnSave);
        assertEquals(240, saved.getWidth());
        assertColor(aged, saved.getPixel(5, 5));

        app.click(R.id.chipNone);
        assertColor(PhotoFlow.PLAIN, shown(image).getPixel(5, 5));
        assertFalse(app.main.findViewById(R.id.btnSave).isEnabled());
    }
}
