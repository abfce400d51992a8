package com.pritelix.relens.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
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

    /**
     * Puts my photo in the gallery, starts the app, logs a new account in from the profile, goes to
     * the home tab, clicks the cards given and picks the photo.
     */
    void openLoggedIn(int... cards) throws Exception {
        add("me.png", person(), 0);
        String email = AppDriver.newEmail();
        AppDriver.newAccount(email, "secret1");
        app.startOnProfile().loggedIn(email, "secret1");
        home();
        for (int card : cards) {
            app.click(card);
        }
        pickNewest();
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

    /** The gallery tile of the background strip, then the gallery's picture with the given id. */
    void galleryBackground(int id) {
        background(0);
        Intent pick = shadowOf(app.main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(app.main).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .setData(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
        app.idle();
    }

    /** One touch event on the cut-out, with a finger at each (x, y) pair given. */
    void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        app.main.findViewById(R.id.imageViewResult).dispatchTouchEvent(
                MotionEvent.obtain(t, t, action, count, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
        app.idle();
    }

    /** Drags the cut-out dx px to the right. */
    void drag(float dx) {
        View view = app.main.findViewById(R.id.imageViewResult);
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx, y);
        touch(MotionEvent.ACTION_UP, x + dx, y);
    }

    /** Clicks Save, waits until the button is back and one more file is in the gallery; decodes it. */
    Bitmap save(int button) {
        List<String> before = saved();
        app.click(button);
        app.waitFor(() -> app.main.findViewById(button).isEnabled() && saved().size() > before.size());
        return savedSince(before);
    }

    /** Clicks Save and at once Back, so the screen goes while the save runs; decodes what it wrote. */
    Bitmap saveAndLeave(int button) throws InterruptedException {
        List<String> before = saved();
        app.main.findViewById(button).performClick();
        app.back();
        app.settle();
        return savedSince(before);
    }

    private List<String> saved() {
        String[] names = new File(getRoot(), "Pictures/ReLens").list();
        return names == null ? List.of() : Arrays.asList(names);
    }

    Bitmap savedSince(List<String> before) {
        for (String name : saved()) {
            if (!before.contains(name)) {
                return BitmapFactory.decodeFile(new File(getRoot(), "Pictures/ReLens/" + name).getPath());
            }
        }
        throw new AssertionError("nothing was saved");
    }

    /** Draws the view as the screen does; a recycled bitmap on it makes this throw. */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888)));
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
