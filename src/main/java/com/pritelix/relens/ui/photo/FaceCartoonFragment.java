/*
 * Loads the photo named by the "imageUri" argument, reduced so its longest side is at most
 * MAX_SIZE, and shows it. Start reads the cached logged-in user and sends the image URI through
 * PhotoProcessor. On success it decodes the returned base64 image and navigates to the compare
 * screen with both bitmaps. Without the argument, or with an image that cannot be decoded, the
 * screen toasts and goes back. The user is cached from LiveData observed in onViewCreated, so a
 * tap before it arrives only asks the user to log in.
 */
package com.pritelix.relens.ui.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.data.model.PhotoResponse;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.ui.auth.UserViewModel;

import java.io.IOException;
import java.io.InputStream;

/**
 * 人脸卡通化界面Fragment
 * Shows the photo from the "imageUri" argument. Start sends it to the server's "faceCartoon"
 * action; the result opens the compare screen next to the original.
 */
public class FaceCartoonFragment extends Fragment {
    private static final String TAG = "FaceCartoonFragment";
    /**
     * Longest side of the bitmaps handed to the compare screen. They travel inside its arguments,
     * which are kept in the saved state, so they are kept small.
     */
    private static final int MAX_SIZE = 1024;

    /**
     * These three views are looked up in onViewCreated and used only while the view exists.
     */
    private ImageView imageView;
    private View loadingContainer;
    private View btnStartCartoon;

    /**
     * Kept so the request can be sent. PhotoProcessor reads the image from this URI, not from
     * originalBitmap.
     */
    private Uri imageUri;
    /**
     * The reduced bitmap shown on screen. openCompare passes a copy of it, never this instance.
     */
    private Bitmap originalBitmap;
    private User currentUser; // 缓存当前用户信息

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_face_cartoon, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = view.findViewById(R.id.imageView);
        loadingContainer = view.findViewById(R.id.loadingContainer);
        btnStartCartoon = view.findViewById(R.id.btn_start_cartoon);

        view.findViewById(R.id.btnBack).setOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        // 获取当前用户信息并缓存
        UserViewModel userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
        // Keeps currentUser in step with the ViewModel for the view's lifetime. It is null while
        // no one is logged in.
        userViewModel.getLoggedInUser().observe(getViewLifecycleOwner(), user -> currentUser = user);

        String imageUriString = getArguments() != null ? getArguments().getString("imageUri") : null;
        if (imageUriString == null) {
            Toast.makeText(requireContext(), getString(R.string.no_image_received), Toast.LENGTH_SHORT).show();
            Navigation.findNavController(view).navigateUp();
            // Returning here skips setting the start listener, so startCartoon never runs without
            // an image.
            return;
        }
        imageUri = Uri.parse(imageUriString);
        originalBitmap = loadBitmap(imageUri);
        if (originalBitmap == null) {
            Toast.makeText(requireContext(), getString(R.string.image_load_failed, imageUriString), Toast.LENGTH_SHORT).show();
            Navigation.findNavController(view).navigateUp();
            return;
        }
        imageView.setImageBitmap(originalBitmap);

        // Set only after a successful load, so startCartoon can rely on imageUri and
        // originalBitmap being present.
        btnStartCartoon.setOnClickListener(v -> startCartoon());
    }

    /**
     * 发送卡通化请求
     */
    private void startCartoon() {
        if (currentUser == null) {
            Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
            return;
        }
        int userId = getUserId();
        // 0 means the id could not be parsed, and getUserId has already shown a toast. A stored id
        // of "0" also stops here, without any message.
        if (userId == 0) {
            return;
        }
        // Stays disabled until the first non-loading result arrives, success or failure.
        btnStartCartoon.setEnabled(false);
        // A new PhotoProcessor is built for each tap, and its LiveData is observed on the view
        // lifecycle.
        new PhotoProcessor(requireContext())
                .processPhoto(requireContext(), imageUri, userId, 0, 0, "faceCartoon")
                .observe(getViewLifecycleOwner(), resource -> {
                    if (resource.isLoading()) {
                        loadingContainer.setVisibility(View.VISIBLE);
                        return;
                    }
                    loadingContainer.setVisibility(View.GONE);
                    // Re-enabled on success too, in case the response turns out unusable and the
                    // user stays on this screen.
                    btnStartCartoon.setEnabled(true);
                    if (resource.isSuccess()) {
                        PhotoResponse response = resource.data;
                        // Each level of the response may be null. Any gap is treated as an invalid
                        // response format.
                        if (response != null && response.getData() != null && response.getData().getFile() != null) {
                            openCompare(response.getData().getFile());
                        } else {
                            Toast.makeText(requireContext(), getString(R.string.error_invalid_response_format), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(requireContext(),
                                resource.message != null ? resource.message : getString(R.string.error_server_busy),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Returns 0, after a toast, when the stored id is not numeric.
     */
    private int getUserId() {
        try {
            // currentUser is non-null here because startCartoon checks it. parseInt also throws
            // NumberFormatException for a null id.
            return Integer.parseInt(currentUser.getUserId());
        } catch (NumberFormatException e) {
            Log.e(TAG, "无效的用户ID格式", e);
            Toast.makeText(requireContext(), getString(R.string.invalid_user_id), Toast.LENGTH_SHORT).show();
            return 0;
        }
    }

    /**
     * 解码结果并打开对比页面
     * @param base64Image base64 PNG, with or without a "data:image/...;base64," header
     */
    private void openCompare(String base64Image) {
        Bitmap processed = null;
        try {
            // Without a header, indexOf returns -1 and the +1 gives 0, so the whole string is
            // decoded. With "data:image/png;base64,AAA", decoding starts after the comma.
            byte[] bytes = Base64.decode(base64Image.substring(base64Image.indexOf(',') + 1), Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image. The null check below
            // then shows the error toast.
            processed = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Base64解码失败", e);
        }
        if (processed == null) {
            Toast.makeText(requireContext(), getString(R.string.error_image_processing), Toast.LENGTH_SHORT).show();
            return;
        }
        // The compare screen recycles both bitmaps when its view goes, so it gets its own copy of
        // the original rather than the one shown here.
        Bundle bundle = new Bundle();
        bundle.putParcelable("originalBitmap", originalBitmap.copy(Bitmap.Config.ARGB_8888, false));
        // The result is reduced to MAX_SIZE as well. The original already was when it was loaded.
        bundle.putParcelable("processedBitmap", scaleDown(processed));
        Navigation.findNavController(requireView()).navigate(R.id.photoCompareFragment, bundle);
    }

    /**
     * 按采样率加载图片，最长边不超过MAX_SIZE
     */
    private Bitmap loadBitmap(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The first pass reads only the size. The stream is opened twice because decoding
            // consumes it.
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // Halves the decode until it is at most twice MAX_SIZE; scaleDown does the rest.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Example: 5000x3000 gives 5000 > 2048, then 2500 > 2048, then 1250, so inSampleSize
            // is 4. scaleDown later turns the 1250x750 decode into 1024x614. If the size could not
            // be read, outWidth is -1, the loop is skipped and decoding returns null.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2 * MAX_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap bitmap;
            try (InputStream in = requireContext().getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            return bitmap == null ? null : scaleDown(bitmap);
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "加载图片失败", e);
            return null;
        }
    }

    private static Bitmap scaleDown(Bitmap bitmap) {
        // Example: 1250 wide gives 1024/1250 = 0.8192. A scale of 1 or more means the bitmap
        // already fits, and the same instance is returned.
        float scale = (float) MAX_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
