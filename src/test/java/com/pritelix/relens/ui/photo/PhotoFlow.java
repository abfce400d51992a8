package com.pritelix.relens.ui.photo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.media.GalleryProvider;

/**
 * The photo screens as a user reaches them: a gallery of the user's own pictures (a temporary
 * folder behind the stand-in provider, image access granted), the home cards, the selection grid
 * and the files that Save writes to the gallery.
 */
public class PhotoFlow extends TemporaryFolder {
    /** The colours of {@link #person()}. */
    static final int PLAIN = Color.rgb(230, 230, 225);
    static final int SKIN = Color.rgb(200, 150, 120);
    static final int SHIRT = Color.rgb(40, 60, 160);

    private final AppDriver app;

    PhotoFlow(AppDriver app) {
        this.app = app;
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        System.setProperty("relens.gallery", getRoot().getPath());
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    }

    @Override
    protected void after() {
        System.clearProperty("relens.gallery");
        super.after();
    }

    /** 240 x 320: a head over a shirt, on a plain light background. */
    static Bitmap person() {
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(PLAIN);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(SKIN);
        canvas.drawCircle(120, 110, 45, paint);
        paint.setColor(SHIRT);
        canvas.drawRoundRect(55, 165, 185, 320, 40, 40, paint);
        return bitmap;
    }

    /** Puts a picture in the gallery, as taken ageSeconds ago (the grid lists the newest first). */
    File add(String name, Bitmap bitmap, int ageSeconds) throws Exception {
        File file = new File(getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.setLastModified(System.currentTimeMillis() - ageSeconds * 1000L));
        return file;
    }

    /** Starts the app, logs a new account in from the profile and goes to the home tab. */
    void startLoggedIn() throws Exception {
        String email = AppDriver.newEmail();
        AppDriver.newAccount(email, "secret1");
        app.startOnProfile().loggedIn(email, "secret1");
        home();
    }

    void home() {
        ((BottomNavigationView) app.main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_photo);
        app.waitFor(() -> app.destination() == R.id.navigation_photo);
    }

    /** On the selection screen: the newest picture, then Confirm. */
    void pickNewest() {
        app.waitFor(() -> app.destination() == R.id.photoSelectionFragment);
        RecyclerView grid = app.main.findViewById(R.id.recyclerViewPhotos);
        app.waitFor(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        app.click(R.id.btnConfirm);
    }

    /** Change background, then the tile at position in the background strip. */
    void background(int position) {
        app.click(R.id.btnChangeBackground);
        RecyclerView strip = app.main.findViewById(R.id.recyclerViewBackgrounds);
        strip.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        strip.findViewHolderForAdapterPosition(position).itemView.performClick();
        app.idle();
    }

    /** Drags the cut-out dx px to the right. */
    void drag(float dx) {
        View view = app.main.findViewById(R.id.imageViewResult);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y, 0));
        app.idle();
    }

    /** Clicks Save, waits until the button is back and one more file is in the gallery; decodes it. */
    Bitmap save(int button) {
        File folder = new File(getRoot(), "Pictures/ReLens");
        List<String> before = folder.exists() ? Arrays.asList(folder.list()) : List.of();
        app.click(button);
        app.waitFor(() -> app.main.findViewById(button).isEnabled() && folder.list().length > before.size());
        for (File file : folder.listFiles()) {
            if (!before.contains(file.getName())) {
                return BitmapFactory.decodeFile(file.getPath());
            }
        }
        throw new AssertionError();
    }

    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Equal up to what JPEG and scaling change. */
    static void assertColor(int expected, int actual) {
        String message = String.format("expected #%08X, was #%08X", expected, actual);
        assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 16
                && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16
                && Math.abs(Color.alpha(expected) - Color.alpha(actual)) < 16);
    }
}
