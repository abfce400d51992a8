/*
 * Shows the finished ID photo and lets the user change its background color and save it to the
 * gallery. It reads the image URI and target size from the arguments and waits for the logged-in
 * user from the activity's UserViewModel. It then sends the photo to PhotoProcessor as "idphoto"
 * and observes the returned LiveData. On success it decodes the base64 file into a transparent
 * cutout, kept in originalResultBitmap, and draws it over the chosen color on a single-thread
 * executor. Saving runs on that same executor, so it picks up the most recently composed bitmap.
 */
package com.pritelix.relens.ui.photo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.data.model.PhotoResponse;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.data.repository.Resource;
import com.pritelix.relens.databinding.FragmentIdPhotoResultBinding;
import com.pritelix.relens.ui.auth.UserViewModel;
import com.google.android.material.card.MaterialCardView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 证件照结果页面
 * 显示处理结果，允许更换背景色，并提供保存功能
 */
public class IdPhotoResultFragment extends Fragment {
    private static final String TAG = "IdPhotoResultFragment";
    private static final int PERMISSION_REQUEST_CODE = 123;
    private FragmentIdPhotoResultBinding binding;
    private UserViewModel userViewModel;
    /**
     * Tasks run one at a time, in the order they were submitted. A save submitted after a color
     * change therefore starts only after that color has been composed. Shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set by the user LiveData observer; processPhoto needs it non-null and needs its user id to
     * parse as an int.
     */
    private User currentUser;

    // 原始处理结果图片(背景透明)
    private Bitmap originalResultBitmap;

    // 当前显示的图片(应用了背景色)
    private Bitmap currentResultBitmap;

    // 待处理的参数
    private String pendingImageUriString = null;
    /**
     * Default size used when there are no arguments; it matches the fallback given to getInt
     * below.
     */
    private int pendingWidth = 295;
    private int pendingHeight = 413;

    // 当前选中的颜色卡片
    private MaterialCardView selectedColorCard;

    // 颜色映射
    private final Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>() {{
        // Keys are the view ids of the color cards. setupColorSelectionEvents looks each one up,
        // and updateColorCardBorders assigns it to a MaterialCardView, so every key must be a
        // MaterialCardView in this layout.
        put(R.id.color_white, android.graphics.Color.WHITE);
        put(R.id.color_blue, android.graphics.Color.parseColor("#00BFF3"));
        put(R.id.color_red, android.graphics.Color.RED);
        put(R.id.color_pink, android.graphics.Color.parseColor("#FFC0CB"));
        put(R.id.color_coffee, android.graphics.Color.parseColor("#6F4E37"));
        put(R.id.color_green, android.graphics.Color.parseColor("#BCE3C5"));
    }};

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so there is one registration
     * per view lifetime.
     */
    private BroadcastReceiver screenshotReceiver;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // binding becomes null in onDestroyView, and the background callbacks check for that
        // before touching views.
        binding = FragmentIdPhotoResultBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 获取ViewModel
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        // 设置截屏禁止
        requireActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Only shows a toast when a broadcast with this action arrives; preventing the capture
        // itself is the job of FLAG_SECURE, set just above.
        screenshotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.SCREENSHOT")) {
                    Toast.makeText(requireContext(), getString(R.string.screenshot_not_allowed), Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREENSHOT");
        // 在Android 13+中，需要指定EXPORTED或NOT_EXPORTED标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_EXPORTED lets broadcasts sent by other apps, including the system, reach
            // this receiver.
            requireActivity().registerReceiver(screenshotReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(screenshotReceiver, filter);
        }

        // 设置工具栏
        binding.toolbar.setNavigationOnClickListener(v ->
                Navigation.findNavController(requireView()).popBackStack(R.id.photoSelectionFragment, false));

        // 隐藏所有结果视图，显示加载视图
        binding.loadingGroup.setVisibility(View.VISIBLE);
        // The result views stay hidden until processBase64Image succeeds. Every error path leaves
        // the screen instead.
        binding.resultImage.setVisibility(View.GONE);
        binding.backgroundTitle.setVisibility(View.GONE);
        binding.colorScroll.setVisibility(View.GONE);
        binding.btnSave.setVisibility(View.GONE);

        // 从参数中获取图片URI和尺寸
        if (getArguments() != null) {
            // A missing or empty "imageUri" means no processing is started below.
            pendingImageUriString = getArguments().getString("imageUri");
            pendingWidth = getArguments().getInt("width", 295);
            pendingHeight = getArguments().getInt("height", 413);
        }

        // 获取用户信息
        userViewModel.getLoggedInUser().observe(getViewLifecycleOwner(), currentUser -> {
            this.currentUser = currentUser;
            // The photo is processed only on the first user emission that arrives while a URI is
            // pending.
            if (pendingImageUriString != null && !pendingImageUriString.isEmpty()) {
                if (this.currentUser != null) {
                    // A null user means nobody is logged in: a toast is shown and the screen is
                    // left without calling the server.
                    processPhoto(pendingImageUriString, pendingWidth, pendingHeight);
                } else {
                    Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(requireView()).navigateUp();
                }
                // Clearing the URI means later emissions of the user LiveData do not start a
                // second request during the same view lifetime.
                pendingImageUriString = null;
            }
        });

        // 设置颜色选择卡片事件
        setupColorSelectionEvents();

        // 设置保存按钮事件
        binding.btnSave.setOnClickListener(v -> saveImageToGallery());
    }

    /**
     * 处理证件照
     */
    private void processPhoto(String imageUri, int width, int height) {
        // Re-checked here because processPhoto needs the user in order to build the request.
        if (currentUser == null) {
            Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
            Navigation.findNavController(requireView()).navigateUp();
            return;
        }

        // 转换用户ID
        int userId;
        try {
            // The server call takes a numeric id, so "42" becomes 42. A non-numeric id goes to
            // showError, which leaves the screen.
            userId = Integer.parseInt(currentUser.getUserId());
        } catch (NumberFormatException e) {
            showError(getString(R.string.error_invalid_user_id));
            return;
        }

        // 解析图片URI
        Uri uri = Uri.parse(imageUri);

        // 显示加载状态
        binding.loadingGroup.setVisibility(View.VISIBLE);
        binding.resultImage.setVisibility(View.GONE);
        binding.backgroundTitle.setVisibility(View.GONE);
        binding.colorScroll.setVisibility(View.GONE);
        binding.btnSave.setVisibility(View.GONE);

        // 创建PhotoProcessor并处理
        PhotoProcessor processor = new PhotoProcessor(requireContext());
        // The request is observed with the view's lifecycle owner, so its callbacks stop once the
        // view is destroyed.
        LiveData<Resource<PhotoResponse>> resultLiveData = processor.processPhoto(
                requireContext(),
                uri,
                userId,
                width,
                height,
                "idphoto"
        );

        // 处理结果
        resultLiveData.observe(getViewLifecycleOwner(), resource -> {
            // Repeats the loading layout in case a loading state arrives again after an earlier
            // state.
            if (resource.isLoading()) {
                binding.loadingGroup.setVisibility(View.VISIBLE);
                binding.resultImage.setVisibility(View.GONE);
                binding.backgroundTitle.setVisibility(View.GONE);
                binding.colorScroll.setVisibility(View.GONE);
                binding.btnSave.setVisibility(View.GONE);
            } else if (resource.isSuccess()) {
                PhotoResponse response = resource.data;
                if (response != null && response.getData() != null) {
                    // The file field is a base64 image string; a data-URI prefix is handled in
                    // processBase64Image.
                    processBase64Image(response.getData().getFile());
                } else {
                    showError(getString(R.string.error_invalid_response_format));
                }
            } else {
                Log.e(TAG, "证件照处理失败: " + resource.message);
                // Falls back to a generic server-busy text when the failure carries no message.
                showError(resource.message != null ? resource.message : getString(R.string.error_server_busy));
            }
        });
    }

    /**
     * 处理Base64格式图片
     */
    private void processBase64Image(String base64Image) {
        try {
            byte[] imageBytes;
            // Drops everything up to the first comma, so a prefix such as "data:image/png;base64,"
            // is removed before decoding.
            if (base64Image.contains(",")) {
                base64Image = base64Image.substring(base64Image.indexOf(",") + 1);
            }
            imageBytes = Base64.decode(base64Image, Base64.DEFAULT);

            // 保存原始结果位图(已抠图且背景透明)
            originalResultBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            // The transparent cutout is shown at first. The white version replaces it when the
            // queued compose task finishes.
            currentResultBitmap = originalResultBitmap;

            // 默认应用白色背景
            applyBackgroundColor(colorMap.get(R.id.color_white));

            // 选中白色卡片
            selectedColorCard = binding.getRoot().findViewById(R.id.color_white);
            updateColorCardBorders(R.id.color_white);

            // 显示结果图像
            binding.resultImage.setImageBitmap(currentResultBitmap);

            // The result views become visible only on this path.
            binding.resultImage.setVisibility(View.VISIBLE);
            binding.loadingGroup.setVisibility(View.GONE);

            // 显示图片容器
            binding.resultContainer.setVisibility(View.VISIBLE);

            // 显示其他组件
            binding.backgroundTitle.setVisibility(View.VISIBLE);
            binding.colorScroll.setVisibility(View.VISIBLE);
            binding.btnSave.setVisibility(View.VISIBLE);

        } catch (Exception e) {
            // Catches malformed base64 (Base64.decode throws IllegalArgumentException) as well as
            // a null file string. Both lead to showError, which leaves the screen.
            Log.e(TAG, "处理Base64图片出错", e);
            showError(getString(R.string.error_image_processing));
        }
    }

    /**
     * 设置颜色选择事件
     */
    private void setupColorSelectionEvents() {
        // Each card's click first moves the highlight, then queues a recompose with that card's
        // color.
        for (Integer id : colorMap.keySet()) {
            View colorCard = binding.getRoot().findViewById(id);
            colorCard.setOnClickListener(v -> {
                updateColorCardBorders(v.getId());
                applyBackgroundColor(colorMap.get(v.getId()));
            });
        }
    }

    /**
     * 更新颜色卡片的边框
     */
    private void updateColorCardBorders(int selectedId) {
        // 取消先前选择的边框
        if (selectedColorCard != null) {
            // When deselected, the white card keeps a stroke width of 1 and every other card drops
            // to 0.
            selectedColorCard.setStrokeWidth(
                    selectedColorCard.getId() == R.id.color_white ? 1 : 0);
            selectedColorCard.setStrokeColor(Color.parseColor("#20000000"));
        }

        // 设置新选择的边框
        selectedColorCard = binding.getRoot().findViewById(selectedId);
        // The selected card gets width 2 in the primary color.
        selectedColorCard.setStrokeWidth(2);
        selectedColorCard.setStrokeColor(getResources().getColor(R.color.primary, null));
    }

    /**
     * 直接应用背景色到图片
     */
    private void applyBackgroundColor(int backgroundColor) {
        // Nothing is composed before a result has been decoded.
        if (originalResultBitmap == null) return;

        // The activity is captured on the main thread because requireActivity throws once the
        // fragment is detached, which can happen before the task runs.
        Activity activity = requireActivity();
        // Each call queues one compose. After quick taps on blue then red, both are drawn in order
        // and red is shown last.
        executor.execute(() -> {
            try {
                // 创建新的位图，大小与原始图片相同
                Bitmap newBitmap = Bitmap.createBitmap(
                        originalResultBitmap.getWidth(),
                        originalResultBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);

                // 创建画布
                Canvas canvas = new Canvas(newBitmap);

                // 填充背景色
                canvas.drawColor(backgroundColor);

                // 在上面绘制原始图片(已抠图，背景透明)
                canvas.drawBitmap(originalResultBitmap, 0, 0, null);

                // Set here, on the executor, so a save queued after this task uses this bitmap.
                currentResultBitmap = newBitmap;
                // 在UI线程更新显示
                activity.runOnUiThread(() -> {
                    // The view is gone if the user left while the color was composed.
                    if (binding != null) {
                        binding.resultImage.setImageBitmap(newBitmap);
                    }
                });

            } catch (Exception e) {
                // A failed compose leaves currentResultBitmap unchanged, so a later save writes
                // the previous image.
                Log.e(TAG, "应用颜色失败", e);
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, "背景颜色应用失败", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * 保存图片到相册
     */
    private void saveImageToGallery() {
        // There is nothing to save before a result has been decoded; the button is also hidden
        // until then.
        if (currentResultBitmap == null) {
            Toast.makeText(requireContext(), "没有可保存的图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // 禁用保存按钮，防止重复保存
        binding.btnSave.setEnabled(false);

        // 在后台线程保存图片
        Activity activity = requireActivity();
        // Queued behind any pending compose tasks, so the save runs only after they finish.
        executor.execute(() -> {
            // The millisecond timestamp makes repeated saves produce different display names.
            String fileName = "ReLens_IDPhoto_" + System.currentTimeMillis() + ".jpg";
            // Read on the executor thread, after every compose queued earlier has replaced the
            // field.
            Bitmap bitmapToSave = currentResultBitmap;
            boolean saveSuccess = false;

            try {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues contentValues = new ContentValues();

                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

                // Android 10及以上使用相对路径
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later the MediaStore entry is created first, and the JPEG
                    // is written through its URI into Pictures/ReLens.
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/ReLens");

                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    // A null URI or null stream leaves saveSuccess false, which shows the failure
                    // toast.
                    if (uri != null) {
                        try (OutputStream out = resolver.openOutputStream(uri)) {
                            if (out != null) {
                                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 95, out);
                                saveSuccess = true;
                            }
                        }
                    }
                } else {
                    // Android 10以下兼容处理
                    // 创建目标目录
                    File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ReLens");
                    // Before Android 10 the file is written straight to the public Pictures/ReLens
                    // directory and then registered through the DATA column.
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }

                    // 创建文件
                    File imageFile = new File(directory, fileName);

                    // 先保存文件
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 95, fos);

                        // 设置文件路径
                        contentValues.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());

                        // 添加到媒体库
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        // Reached only if neither opening the stream nor inserting threw an
                        // exception.
                        saveSuccess = true;
                    }
                }
            } catch (Exception e) {
                // Any exception leaves saveSuccess false, so the user sees the failure toast.
                e.printStackTrace();
                Log.e(TAG, "保存图片失败: " + e.getMessage());
            }

            // 返回到主线程更新UI
            boolean finalSuccess = saveSuccess;
            activity.runOnUiThread(() -> {
                // The view is gone if the user left while the save ran.
                if (binding == null) {
                    return;
                }
                // Re-enabled after either outcome, so the user can retry a failed save.
                binding.btnSave.setEnabled(true);
                if (finalSuccess) {
                    Toast.makeText(requireContext(),
                            getString(R.string.id_photo_saved),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(),
                            getString(R.string.save_failed),
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * 显示错误信息
     */
    private void showError(String message) {
        // Every error leaves this screen, so the result views never stay half-shown.
        binding.loadingGroup.setVisibility(View.GONE);
        Toast.makeText(requireContext(),
                getString(R.string.error_image_processing_error, message),
                Toast.LENGTH_LONG).show();
        Navigation.findNavController(requireView()).navigateUp();
    }

    @Override
    public void onDestroyView() {
        // 解除截屏监听
        if (screenshotReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered; the catch keeps
                // view teardown from failing.
                requireActivity().unregisterReceiver(screenshotReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering screenshot receiver", e);
            }
        }
        // The secure flag is tied to this view's lifetime, so the activity's other screens can be
        // captured again.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onDestroyView();
        // Cleared after super, so executor callbacks that finish later see null and skip any view
        // updates.
        binding = null;
    }

    @Override
    public void onDestroy() {
        // Shutting down lets tasks already queued, such as a running save, still finish.
        super.onDestroy();
        // Tasks already queued still run; the thread ends after them.
        executor.shutdown();
    }
}
