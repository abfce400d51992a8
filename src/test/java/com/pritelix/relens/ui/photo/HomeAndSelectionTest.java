/*
 * Checks the home cards' entry into photo selection. Confirm with no photo selected shows a toast
 * and stays on the selection screen. A refused image permission keeps home and shows the rationale
 * text.
 */
package com.pritelix.relens.ui.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.pritelix.relens.R;
import com.pritelix.relens.ui.AppDriver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndSelectionTest {
    @Rule
    public final AppDriver app = new AppDriver();
    @Rule
    public final PhotoFlow photos = new PhotoFlow(app);

    @Test
    public void confirmWithNothingSelectedAsksForAPhoto() throws Exception {
        photos.add("me.png", PhotoFlow.person(), 0);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardPhotoRestore);
        RecyclerView grid = app.main.findViewById(R.id.recyclerViewPhotos);
        // Waits until the grid holds the one added photo, so confirm is pressed after the list has
        // loaded.
        app.waitFor(() -> grid.getChildCount() == 1);
        app.click(R.id.btnConfirm);
        assertEquals(app.main.getString(R.string.please_select_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(R.id.photoSelectionFragment, app.destination());
    }

    @Test
    public void refusedPermissionKeepsHomeAndExplains() throws Exception {
        // The permission is denied before start. Because the request gets no answer by itself, the
        // test takes the last request and feeds back PERMISSION_DENIED with the same request code,
        // then idles so the result is handled.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        app.startOnProfile();
        photos.home();
        app.click(R.id.cardFaceCartoon);
        ShadowActivity.PermissionsRequest request = shadowOf(app.main).getLastRequestedPermission();
        app.main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        app.idle();
        assertEquals(R.id.navigation_photo, app.destination());
        assertEquals(View.VISIBLE, app.main.findViewById(R.id.tvPermissionRationale).getVisibility());
    }
}
