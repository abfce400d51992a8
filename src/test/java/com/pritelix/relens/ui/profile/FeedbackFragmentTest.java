/*
 * Tests the feedback form under the profile tab with AppDriver and a temporary gallery folder. The
 * first test writes two PNGs, serves them through GalleryProvider, and answers the form's picker
 * once per gallery row. It then fills content and phone, submits, and checks the server output for
 * the text fields and each image's byte size. The second submits empty and half-filled forms and
 * checks the toasts and that no feedback request went out.
 */
package com.pritelix.relens.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.media.GalleryProvider;

/** Feedback (J11): content, phone and images picked from the gallery go to api/feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackFragmentTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final TemporaryFolder gallery = new TemporaryFolder();

    /**
     * Only the first test sets the property. Clearing it after every test keeps a later test from
     * reading this test's temporary folder, which the rule deletes.
     */
    @After
    public void dropGallery() {
        System.clearProperty("relens.gallery");
    }

    private void openFeedback() {
        app.startOnProfile().captureServer();
        app.click(R.id.feedbackItem);
        assertEquals(R.id.feedbackFragment, app.destination());
    }

    @Test
    public void feedbackSendsContentPhoneAndPickedImages() throws Exception {
        // GalleryProvider.folder() reads this property on each call, so the PNGs written below
        // become rows of the images table.
        System.setProperty("relens.gallery", gallery.getRoot().getPath());
        List<Long> sizes = new ArrayList<>();
        for (int side : new int[] {8, 16}) {
            File file = new File(gallery.getRoot(), "shot" + side + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Each file's byte length is kept so its upload can be found in the server output
            // afterwards.
            sizes.add(file.length());
        }
        Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
        openFeedback();
        // The provider orders rows by modification time and then id, and only reacts to a DESC
        // suffix in the sort order. Every row is picked once whatever the order.
        try (Cursor rows = app.main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.MediaColumns.DISPLAY_NAME)) {
            while (rows.moveToNext()) {
                // The add button starts the gallery picker, answered here with the row's image.
                app.click(R.id.addButton);
                Intent picker = shadowOf(app.main).getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
                shadowOf(app.main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(0))));
            }
        }
        // One tile per picker answer, two in all.
        assertEquals(2, ((RecyclerView) app.main.findViewById(R.id.imageRecyclerView)).getAdapter().getItemCount());

        app.type(R.id.contentInput, "The save button is hard to find");
        app.type(R.id.phoneInput, "5550100");
        app.click(R.id.submitButton);
        app.waitFor(() -> app.destination() == R.id.navigation_profile);
        assertEquals(app.main.getString(R.string.feedback_submit_success), ShadowToast.getTextOfLatestToast());
        String server = app.serverOutput();
        // parts=2 counts the two images, sent alongside the content and phone typed above.
        assertTrue(server, server.contains("feedback: content=The save button is hard to find phone=5550100 parts=2"));
        for (long size : sizes) {
            // Each PNG's file length must appear, so each upload carries the size of its file.
            assertTrue(server, server.contains("type=image/png size=" + size + " bytes"));
        }
    }

    @Test
    public void missingContentOrPhoneShowsItsMessageAndSendsNothing() throws Exception {
        openFeedback();
        // With both fields empty the content message comes first. Once content is typed, the phone
        // message follows.
        app.click(R.id.submitButton);
        assertEquals(app.main.getString(R.string.feedback_please_enter_content), ShadowToast.getTextOfLatestToast());
        app.type(R.id.contentInput, "Nice app");
        app.click(R.id.submitButton);
        assertEquals(app.main.getString(R.string.feedback_please_enter_phone), ShadowToast.getTextOfLatestToast());

        // The pause and idle give any request that did start time to appear before the destination
        // and the server output are checked.
        Thread.sleep(300);
        app.idle();
        assertEquals(R.id.feedbackFragment, app.destination());
        assertFalse(app.serverOutput().contains("/api/feedback"));
    }
}
