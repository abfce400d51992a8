/*
 * Shows a cut-out object, returned by a remote segment request, over a background the user can
 * choose, and saves the composed picture to the gallery. The image URI comes from the fragment
 * arguments. Once a logged-in user is observed, PhotoProcessor returns a base64 image, which is
 * decoded into resultBitmap and shown above imageViewBackground. The background tiles switch
 * between a checkerboard, a solid color and a picked picture, and useTransparentBackground and
 * currentLocalBackgroundUri record which one is shown. Saving composes the view on the UI thread,
 * writes a JPEG on a single-thread executor, then reports back on the UI thread; the window is
 * marked secure while the view exists.
 */
package com.pritelix.relens.ui.photo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pritelix.relens.R;
import com.pritelix.relens.data.model.PhotoResponse;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.databinding.FragmentObjectMattingBinding;
import com.pritelix.relens.ui.auth.UserViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields here are shared between UI callbacks and the save path. binding is non-null only between
 * onCreateView and onDestroyView. The background fields must match what imageViewBackground shows,
 * because captureCurrentView reads them, not the view, to choose the output size and the
 * background it paints.
 */
public class ObjectMattingFragment extends Fragment {
    private static final String TAG = "ObjectMattingFragment";
    private FragmentObjectMattingBinding binding;
    /**
     * Created in initViews and shut down in onDestroyView; having one thread makes gallery writes
     * run one after another, off the UI thread.
     */
    private ExecutorService executorService;

    /**
     * Decoded segmentation result. It stays null until processBase64Image succeeds, and both save
     * methods refuse to run while it is null.
     */
    private Bitmap resultBitmap;
    private BackgroundAdapter backgroundAdapter;
    private List<BackgroundItem> backgroundList = new ArrayList<>();
    /**
     * Refers to the same Bitmap object as resultBitmap. captureCurrentView uses its width and
     * height as the output size whenever no picture background is set.
     */
    private Bitmap originalBitmap;
    // 图片URI
    private Uri imageUri;
    // 用户ViewModel用于获取当前用户信息
    private UserViewModel userViewModel;
    // 当前登录用户
    private User currentUser;

    // 物体变换处理
    private PortraitTransformHandler objectTouchHandler;
    /**
     * Last transform reported by objectTouchHandler, starting at identity (scale 1, no rotation,
     * no offset). Each change is also written to the activity preferences.
     */
    private float objectScale = 1f;
    private float objectTranslateX = 0f;
    private float objectTranslateY = 0f;
    private float objectRotation = 0f;
    // 变换状态保存标志
    private boolean savedTransformState = false;

    // 背景颜色状态
    private boolean useTransparentBackground = true;

    // 当前背景URI
    private Uri currentLocalBackgroundUri;

    // 编辑模式状态
    private boolean isObjectEditMode = false;

    /**
     * Registered in onAttach, which comes before the fragment is created, as
     * registerForActivityResult requires. Its callback either continues the save or undoes the
     * save's UI changes.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Created in onViewCreated and registered on the activity, so onDestroyView must unregister it
     * from that same activity.
     */
    private BroadcastReceiver screenshotReceiver;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // 初始化权限请求launcher
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // Both outcomes leave the UI usable. The granted path reaches
                    // saveCurrentImageToGallery, which re-enables the button itself. The denied
                    // path hides the overlay and re-enables the button here.
                    if (isGranted) {
                        // 权限获取成功，保存图片
                        saveCurrentImageToGallery();
                    } else {
                        // 权限被拒绝
                        hideProgressBar();
                        binding.btnSave.setEnabled(true);
                        Toast.makeText(requireContext(),getString(R.string.need_storage_permission), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The binding is kept until onDestroyView sets it to null; helpers that may run later,
        // such as the progress helpers and the save callback, check it first.
        binding = FragmentObjectMattingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * The steps run in a fixed order. Preferences are read first. initViews creates the executor
     * and the tiles. initObjectGestures needs imageViewResult. processImageFromArgs runs last
     * because its result calls enableObjectEditMode, which resets objectTouchHandler when it
     * exists.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 禁用截屏
        requireActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // 注册截屏监听
        screenshotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.SCREENSHOT")) {
                    Toast.makeText(requireContext(), getString(R.string.screenshot_not_allowed), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The filter holds a single action, so onReceive is only invoked for that action string.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREENSHOT");
        // Android 13 及以上注册时需要指定导出标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(screenshotReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(screenshotReceiver, filter);
        }

        // 初始化用户ViewModel
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);

        // 获取当前登录用户
        userViewModel.getLoggedInUser().observe(getViewLifecycleOwner(), user -> currentUser = user);

        // 检查是否有保存的物体变换状态
        restoreTransformationState();

        // 初始化视图
        initViews();

        // 初始化物体手势处理
        initObjectGestures();

        // 处理传入的图片
        processImageFromArgs();
    }

    /**
     * Reads the "imageUri" argument and starts segmentation inside an observer of the logged-in
     * user, so processing waits until the user LiveData emits. A null user shows a toast and
     * navigates back. Each non-null emission starts a new processPhoto call with its own result
     * observer. With no arguments nothing happens; with arguments but no URI, showError closes the
     * screen.
     */
    private void processImageFromArgs() {
        if (getArguments() != null) {
            String imageUriString = getArguments().getString("imageUri");

            if (imageUriString != null) {
                imageUri = Uri.parse(imageUriString);
                Log.d(TAG, "获取到图片URI: " + imageUriString);

                // 获取当前登录用户
                userViewModel.getLoggedInUser().observe(getViewLifecycleOwner(), user -> {
                    if (user == null) {
                        Log.e(TAG, "用户未登录");
                        Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                        Navigation.findNavController(requireView()).navigateUp();
                        return;
                    }

                    // currentUser is set before the request, so getUserId, called next, parses the
                    // id from this emission.
                    currentUser = user;
                    // The overlay is shown before the request. The result observer hides it on
                    // success and on failure, and shows it again while the resource reports
                    // loading.
                    showProgressBar();

                    // 创建照片处理器
                    PhotoProcessor photoProcessor = new PhotoProcessor(requireContext());

                    // 使用segment接口进行物体抠图
                    photoProcessor.processPhoto(requireContext(), imageUri, getUserId(), 0, 0, "segment")
                            .observe(getViewLifecycleOwner(), resource -> {
                                if (resource.isLoading()) {
                                    showProgressBar();
                                } else if (resource.isSuccess()) {
                                    hideProgressBar();
                                    PhotoResponse response = resource.data;
                                    // The response, its data and its file must all be present. If
                                    // any level is missing, the response counts as invalid and
                                    // showError closes the screen.
                                    if (response != null && response.getData() != null && response.getData().getFile() != null) {
                                        String base64Image = response.getData().getFile();
                                        processBase64Image(base64Image);
                                    } else {
                                        showError(getString(R.string.error_invalid_response_format));
                                    }
                                } else {
                                    hideProgressBar();
                                    // A failure shows the server's message when there is one, and
                                    // otherwise a generic busy string.
                                    showError(resource.message != null ? resource.message : getString(R.string.error_server_busy));
                                }
                            });
                });
            } else {
                showError(getString(R.string.error_no_image_uri));
            }
        }
    }

    /**
     * Parses the user id as an int. A missing user or a non-numeric id shows a toast and yields 0,
     * which the caller passes on to the request.
     */
    private int getUserId() {
        if (currentUser != null) {
            try {
                return Integer.parseInt(currentUser.getUserId());
            } catch (NumberFormatException e) {
                Log.e(TAG, "无效的用户ID格式", e);
                Toast.makeText(requireContext(), getString(R.string.invalid_user_id), Toast.LENGTH_SHORT).show();
                return 0;
            }
        } else {
            Log.e(TAG, "用户未登录");
            Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
            return 0;
        }
    }

    /**
     * 处理Base64编码的图片，转换为Bitmap并显示
     */
    private void processBase64Image(String base64ImageData) {
        try {
            // 检查base64数据是否包含数据URI前缀
            byte[] decodedBytes;
            // A value such as "data:image/png;base64,<payload>" is cut after its first comma, so
            // only <payload> is decoded; text with no comma is decoded whole. Malformed base64
            // throws, and the catch below reports it.
            if (base64ImageData.contains(",")) {
                String pureBase64 = base64ImageData.substring(base64ImageData.indexOf(",") + 1);
                decodedBytes = Base64.decode(pureBase64, Base64.DEFAULT);
            } else {
                decodedBytes = Base64.decode(base64ImageData, Base64.DEFAULT);
            }

            // 将base64数据转换为Bitmap
            resultBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

            // decodeByteArray returns null when the bytes are not a supported image. That case is
            // handled like any other decoding failure: a toast and a return to the previous
            // screen.
            if (resultBitmap == null) {
                showError(getString(R.string.error_image_processing));
                return;
            }

            // 在显示图片前，先设置原始Bitmap
            originalBitmap = resultBitmap; // 确保设置了originalBitmap

            // 设置透明背景
            setupTransparentBackground();

            // 显示处理后的图片
            binding.imageViewResult.setImageBitmap(resultBitmap);
            binding.imageViewResult.setVisibility(View.VISIBLE);
            binding.layoutControls.setVisibility(View.VISIBLE);

            // 启用物体编辑模式
            enableObjectEditMode();

        } catch (Exception e) {
            Log.e(TAG, "处理Base64图片出错", e);
            showError(getString(R.string.error_image_processing));
        }
    }

    /**
     * Every error path ends the screen this way: after the long toast, the navigation controller
     * pops back.
     */
    private void showError(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        Navigation.findNavController(requireView()).navigateUp();
    }

    /**
     * Both overlay helpers check binding, so calls that arrive after the view is destroyed do
     * nothing.
     */
    private void showProgressBar() {
        if (binding != null) {
            binding.loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (binding != null) {
            binding.loadingContainer.setVisibility(View.GONE);
        }
    }

    private void initViews() {
        // A new executor is created each time the view is built, which pairs with the shutdown in
        // onDestroyView.
        executorService = Executors.newSingleThreadExecutor();

        binding.btnBack.setOnClickListener(v -> Navigation.findNavController(requireView()).navigateUp());

        // 更改背景按钮
        binding.btnChangeBackground.setOnClickListener(v -> {
            // 显示背景选择器
            binding.recyclerViewBackgrounds.setVisibility(View.VISIBLE);
        });

        // 保存按钮
        binding.btnSave.setOnClickListener(v -> checkPermissionAndSaveImage());

        // 初始化RecyclerView背景选择器
        setupBackgroundSelector();
    }

    /**
     * 初始化物体手势
     */
    private void initObjectGestures() {
        // 创建专用于物体变换的手势处理器
        objectTouchHandler = new PortraitTransformHandler(binding.imageViewResult,
                new PortraitTransformHandler.TransformationListener() {
                    @Override
                    public void onTransformationChanged(float scale, float rotation, float translateX, float translateY) {
                        // The handler reports absolute values, not deltas, so they replace the
                        // fields. Each change is also persisted at once through
                        // saveTransformationState.
                        objectScale = scale;
                        objectRotation = rotation;
                        objectTranslateX = translateX;
                        objectTranslateY = translateY;

                        // 实时保存变换状态
                        saveTransformationState();
                    }
                });

        // 设置触摸监听
        binding.imageViewResult.setOnTouchListener((v, event) -> {
            // While the tile strip is visible, a finger-down only hides the strip and is consumed,
            // so that down event never reaches objectTouchHandler. Otherwise every event goes to
            // the handler, and its return value decides whether the view keeps the gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // 如果背景选择器正在显示，则点击任何地方隐藏它
                if (binding.recyclerViewBackgrounds.getVisibility() == View.VISIBLE) {
                    binding.recyclerViewBackgrounds.setVisibility(View.GONE);
                    return true;
                }
            }

            // 只处理物体变换，不处理背景变换
            return objectTouchHandler.onTouch(v, event);
        });

        // 点击根布局时隐藏背景选择器
        binding.layoutMain.setOnClickListener(v -> {
            // 如果背景选择器正在显示，则点击任何地方隐藏它
            if (binding.recyclerViewBackgrounds.getVisibility() == View.VISIBLE) {
                // Clicks on the root layout only close the strip; they never change the
                // background.
                binding.recyclerViewBackgrounds.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 设置背景选择器
     */
    private void setupBackgroundSelector() {
        // 预设背景列表
        backgroundList = new ArrayList<>();

        // 添加相册选项
        backgroundList.add(BackgroundItem.createGallery());

        // 透明选项
        backgroundList.add(BackgroundItem.createTransparent());

        // 颜色选项
        backgroundList.add(BackgroundItem.createColor(Color.WHITE, "白色"));
        backgroundList.add(BackgroundItem.createColor(Color.BLACK, "黑色"));
        backgroundList.add(BackgroundItem.createColor(Color.rgb(67, 142, 219), "蓝色")); // #438EDB
        backgroundList.add(BackgroundItem.createColor(Color.rgb(220, 0, 0), "红色")); // #DC0000
        backgroundList.add(BackgroundItem.createColor(Color.rgb(248, 200, 200), "粉色")); // #F8C8C8
        backgroundList.add(BackgroundItem.createColor(Color.rgb(255, 179, 102), "橙色")); // #FFB366

        // 设置RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // The list is rebuilt each time the view is created, so selection flags from an earlier
        // view are dropped. Its order is the order of the horizontal tiles: the gallery tile, the
        // transparent tile, then six fixed colors.
        binding.recyclerViewBackgrounds.setLayoutManager(layoutManager);

        // 设置适配器
        backgroundAdapter = new BackgroundAdapter(backgroundList, this::handleBackgroundSelection);
        // A tile tap calls handleBackgroundSelection with the tapped item.
        // updateBackgroundSelection then changes this same list before notifying the adapter.
        binding.recyclerViewBackgrounds.setAdapter(backgroundAdapter);
    }

    /**
     * 处理背景选择
     */
    private void handleBackgroundSelection(BackgroundItem item) {
        // Each branch keeps useTransparentBackground and currentLocalBackgroundUri in step with
        // what imageViewBackground shows. The gallery branch only launches the picker, yet the
        // gallery tile is still marked selected and the strip is hidden right away. Any exception,
        // such as a local picture that cannot be decoded, ends in a toast. Because that skips the
        // hide step, the strip stays open.
        try {
            if (item.isTransparent()) {
                // 设置透明背景
                setupTransparentBackground();
                // With the URI cleared, the saved output falls back to the cut-out's own size.
                currentLocalBackgroundUri = null;
            } else if (item.isColor()) {
                // 设置纯色背景
                binding.imageViewBackground.setImageDrawable(null);
                // The color is stored in the view's background, not its image. captureCurrentView
                // later reads it back as a ColorDrawable.
                binding.imageViewBackground.setBackgroundColor(item.getColor());
                useTransparentBackground = false;
                currentLocalBackgroundUri = null;
            } else if (item.isGallery()) {
                // 打开相册选择背景
                openGalleryForBackground();
            } else if (item.isLocal()) {
                // The URI is stored before loading, so captureCurrentView uses this picture's
                // bounds for the output size.
                currentLocalBackgroundUri = item.getUri();
                // 加载本地背景图片
                Bitmap backgroundBitmap = loadBitmapFromUri(item.getUri());
                applyBackground(backgroundBitmap);
                useTransparentBackground = false;
            }

            // 更新选中状态
            updateBackgroundSelection(item);

            // 隐藏背景选择器
            binding.recyclerViewBackgrounds.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(), "背景应用失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 打开相册选择背景
     */
    private void openGalleryForBackground() {
        // ACTION_PICK over the external image collection. The chosen URI comes back to
        // backgroundPickerLauncher, which a field initializer registers during construction,
        // before the fragment is created.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        backgroundPickerLauncher.launch(intent);
    }

    // 背景选择结果处理
    private final ActivityResultLauncher<Intent> backgroundPickerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancelled pick, or a result with no data, leaves the current background and
                // its flags untouched.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    Uri selectedImageUri = result.getData().getData();
                    if (selectedImageUri != null) {
                        try {
                            // The chosen picture is not added to backgroundList, so no tile is
                            // marked for it. It becomes the background only once it has loaded.
                            Bitmap backgroundBitmap = loadBitmapFromUri(selectedImageUri);
                            applyBackground(backgroundBitmap);
                            useTransparentBackground = false;
                            currentLocalBackgroundUri = selectedImageUri;
                        } catch (IOException e) {
                            // A failed load happens before any state changes, so the previous
                            // background and its flags stay in effect.
                            e.printStackTrace();
                            Toast.makeText(requireContext(), "背景加载失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

    /**
     * 更新背景选择状态
     */
    private void updateBackgroundSelection(BackgroundItem selectedItem) {
        // Items are compared by reference, so only the exact instance passed in is selected; an
        // item that is not in the list clears every tile.
        for (BackgroundItem item : backgroundList) {
            item.setSelected(item == selectedItem);
        }
        // notifyDataSetChanged rebinds every tile, so both the previous and the new selection
        // redraw.
        backgroundAdapter.notifyDataSetChanged();
    }

    /**
     * 应用背景图片
     */
    private void applyBackground(Bitmap bitmap) {
        // Setting the background color to transparent removes any solid color that an earlier
        // color tile left behind the picture.
        binding.imageViewBackground.setImageBitmap(bitmap);
        binding.imageViewBackground.setBackgroundColor(Color.TRANSPARENT);
        binding.imageViewBackground.setVisibility(View.VISIBLE);
    }

    /**
     * 设置透明背景
     */
    private void setupTransparentBackground() {
        // 创建透明背景
        int width = binding.imageViewBackground.getWidth();
        int height = binding.imageViewBackground.getHeight();
        // Before layout the view reports a size of 0, so a 1080 by 1920 canvas is used instead;
        // Bitmap.createBitmap rejects a width or height of zero.
        if (width <= 0) width = 1080;
        if (height <= 0) height = 1920;

        Bitmap transparentBg = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transparentBg);
        canvas.drawColor(Color.parseColor("#F5F5F5"));

        // 添加网格效果
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#E0E0E0"));
        // Each 32-pixel cell gets two 16-pixel squares, top-left and bottom-right, which forms the
        // checkerboard. At x=0, y=0 the squares are (0,0)-(16,16) and (16,16)-(32,32).
        int gridSize = 32;

        for (int y = 0; y < height; y += gridSize) {
            for (int x = 0; x < width; x += gridSize) {
                canvas.drawRect(x, y, x + gridSize / 2, y + gridSize / 2, paint);
                // The second square is skipped when its corner lies at or past an edge. For
                // example, with width 1080 the last column starts at x=1056, and its second square
                // starts at 1072, which is less than 1080, so it is drawn.
                if (x + gridSize / 2 < width && y + gridSize / 2 < height) {
                    canvas.drawRect(x + gridSize / 2, y + gridSize / 2, x + gridSize, y + gridSize, paint);
                }
            }
        }

        binding.imageViewBackground.setImageBitmap(transparentBg);
        // Only the image is replaced. The flag tells captureCurrentView to draw the same grid into
        // the saved file.
        useTransparentBackground = true;
    }

    /**
     * 启用物体编辑模式
     */
    private void enableObjectEditMode() {
        // Nothing in this class sets isObjectEditMode back to false, so the reset to identity runs
        // only on the first decoded result. It also overwrites the values restored from
        // preferences.
        if (!isObjectEditMode) {
            isObjectEditMode = true;
            // 重置物体变换
            objectScale = 1f;
            objectRotation = 0f;
            objectTranslateX = 0f;
            objectTranslateY = 0f;

            if (objectTouchHandler != null) {
                objectTouchHandler.resetTransformation();
            }
        }
    }

    /**
     * 保存变换状态到SharedPreferences
     */
    private void saveTransformationState() {
        // getPreferences uses the activity's own preference file, so these keys share it with
        // anything else the activity stores. apply writes asynchronously and returns at once.
        SharedPreferences prefs = requireActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // 保存物体变换状态
        editor.putFloat("object_scale", objectScale);
        editor.putFloat("object_rotation", objectRotation);
        editor.putFloat("object_translate_x", objectTranslateX);
        editor.putFloat("object_translate_y", objectTranslateY);
        editor.putBoolean("has_object_transform_state", true);

        editor.apply();
        savedTransformState = true;
    }

    /**
     * 恢复变换状态
     */
    private void restoreTransformationState() {
        // Missing keys fall back to the identity transform and a false flag.
        SharedPreferences prefs = requireActivity().getPreferences(Context.MODE_PRIVATE);

        // 恢复物体变换状态
        objectScale = prefs.getFloat("object_scale", 1f);
        objectRotation = prefs.getFloat("object_rotation", 0f);
        objectTranslateX = prefs.getFloat("object_translate_x", 0f);
        objectTranslateY = prefs.getFloat("object_translate_y", 0f);

        savedTransformState = prefs.getBoolean("has_object_transform_state", false);
    }

    private void checkPermissionAndSaveImage() {
        if (resultBitmap == null) {
            Toast.makeText(requireContext(), getString(R.string.error_image_processing), Toast.LENGTH_SHORT).show();
            return;
        }

        // The overlay is shown and the button disabled before the permission step. Every outcome
        // must undo both: the permission callback does it on denial, and saveCurrentImageToGallery
        // does it otherwise.
        showProgressBar();
        binding.btnSave.setEnabled(false);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Android 9 及以下需要检查权限
            // If the permission was granted earlier, the save starts immediately; otherwise the
            // launcher's callback continues it.
            if (ContextCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 请求权限
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                // 已有权限，直接保存
                saveCurrentImageToGallery();
            }
        } else { // Android 10 及以上不需要存储权限
            saveCurrentImageToGallery();
        }
    }

    /**
     * Composing reads the views, so it runs on the UI thread; writing runs on the executor thread.
     * The result is reported back on the UI thread.
     */
    private void saveCurrentImageToGallery() {
        // With no result, the overlay and the button are restored on the UI thread and nothing is
        // composed.
        if (resultBitmap == null) {
            requireActivity().runOnUiThread(() -> {
                hideProgressBar();
                binding.btnSave.setEnabled(true);
            });
            Toast.makeText(requireContext(), getString(R.string.error_image_processing), Toast.LENGTH_SHORT).show();
            return;
        }

        // 1. 创建最终合成后的Bitmap
        Bitmap finalBitmap = captureCurrentView();
        // The activity is fetched here, on the UI thread, so the worker never calls
        // requireActivity, which throws once the fragment is detached.
        Activity activity = requireActivity();
        executorService.execute(() -> {
            // The name carries the current time in milliseconds, such as
            // ReLens_Object_<millis>.jpg, so saves made at different milliseconds get different
            // names.
            String filename = "ReLens_Object_" + System.currentTimeMillis() + ".jpg";
            boolean success = false;

            try {
                // A failed composition is reported as a failed save, and nothing is written.
                if (finalBitmap == null) {
                    throw new IOException("合成图片失败");
                }

                // 2. 保存图片
                ContentResolver resolver = activity.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

                // From API 29, a row is first inserted with a relative path under Pictures/ReLens,
                // and the JPEG is streamed into its URI. If the row or the stream is null, success
                // stays false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ReLens");
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    if (imageUri != null) {
                        try (OutputStream outputStream = resolver.openOutputStream(imageUri)) {
                            if (outputStream != null) {
                                // The composed bitmap is encoded as a JPEG at quality 95; the JPEG
                                // format keeps no alpha channel.
                                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                                success = true;
                            }
                        }
                    }
                } else {
                    // Up to API 28, the file is written directly into the public Pictures/ReLens
                    // folder. A row holding its absolute path is then inserted so the media store
                    // lists it.
                    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ReLens");
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    File file = new File(folder, filename);

                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                        contentValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        success = true;
                    }
                }

                finalBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "保存图片失败: " + e.getMessage());
            }

            // success must be copied into a final local variable before the lambda can capture it.
            final boolean finalSuccess = success;
            activity.runOnUiThread(() -> {
                // The view is gone if the user left while the save ran.
                if (binding == null) {
                    return;
                }
                hideProgressBar();
                binding.btnSave.setEnabled(true);

                if (finalSuccess) {
                    Toast.makeText(requireContext(), getString(R.string.matting_result_saved), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), getString(R.string.save_photo_failed), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Output size is the background picture's original size when a local background URI is set.
     * Otherwise it is originalBitmap's size. Returns null when composing fails.
     */
    private Bitmap captureCurrentView() {
        // Chooses the output size, snapshots imageViewResult, and paints the background chosen by
        // the flags. It then crops the snapshot to the area that a centered, aspect-fit picture
        // with the output's ratio would fill in the view, and stretches that area over the whole
        // canvas.
        try {
            int viewWidth = binding.imageViewResult.getWidth();
            int viewHeight = binding.imageViewResult.getHeight();

            // 获取背景图片的原始尺寸
            int bgWidth, bgHeight;

            // Only the bounds are decoded here, so the size is the picture's full size even when
            // loadBitmapFromUri later subsamples it. If opening or reading fails, the size falls
            // back to originalBitmap's.
            if (currentLocalBackgroundUri != null) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream inputStream = requireContext().getContentResolver().openInputStream(currentLocalBackgroundUri);
                    BitmapFactory.decodeStream(inputStream, null, options);
                    inputStream.close();

                    bgWidth = options.outWidth;
                    bgHeight = options.outHeight;
                } catch (Exception e) {
                    bgWidth = originalBitmap.getWidth();
                    bgHeight = originalBitmap.getHeight();
                }
            } else {
                // 如果是透明背景或纯色背景，使用原始图片尺寸
                bgWidth = originalBitmap.getWidth();
                bgHeight = originalBitmap.getHeight();
            }

            // 1. 获取当前ImageView的显示内容
            binding.imageViewResult.setDrawingCacheEnabled(true);
            binding.imageViewResult.buildDrawingCache(true);
            Bitmap sourceBitmap = Bitmap.createBitmap(binding.imageViewResult.getDrawingCache());
            binding.imageViewResult.setDrawingCacheEnabled(false);

            // 2. 创建最终输出的Bitmap，使用背景图片的原始尺寸
            Bitmap finalBitmap = Bitmap.createBitmap(bgWidth, bgHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(finalBitmap);

            // 3. 绘制背景
            if (currentLocalBackgroundUri != null && !useTransparentBackground) {
                try {
                    Bitmap bgBitmap = loadBitmapFromUri(currentLocalBackgroundUri);
                    Bitmap scaledBg = Bitmap.createScaledBitmap(bgBitmap, bgWidth, bgHeight, true);
                    canvas.drawBitmap(scaledBg, 0, 0, null);
                    scaledBg.recycle();
                    bgBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                    canvas.drawColor(android.graphics.Color.WHITE);
                }
            } else if (!useTransparentBackground) {
                int backgroundColor = android.graphics.Color.WHITE;

                // 检查是否有binding和ImageView
                if (binding != null && binding.imageViewBackground != null) {
                    // 检查背景是否是ColorDrawable
                    ColorDrawable colorDrawable = null;
                    if (binding.imageViewBackground.getBackground() instanceof ColorDrawable) {
                        colorDrawable = (ColorDrawable) binding.imageViewBackground.getBackground();
                    }

                    // 如果有ColorDrawable，获取其颜色
                    if (colorDrawable != null) {
                        backgroundColor = colorDrawable.getColor();
                    }
                }
                canvas.drawColor(backgroundColor);
            } else {
                // 绘制透明网格
                canvas.drawColor(Color.parseColor("#F5F5F5"));
                // Transparent mode paints the same checkerboard as setupTransparentBackground, at
                // the output size.
                Paint gridPaint = new Paint();
                gridPaint.setColor(Color.parseColor("#E0E0E0"));
                int gridSize = 32;

                for (int j = 0; j < bgHeight; j += gridSize) {
                    for (int i = 0; i < bgWidth; i += gridSize) {
                        canvas.drawRect(i, j, i + gridSize / 2, j + gridSize / 2, gridPaint);
                        if (i + gridSize / 2 < bgWidth && j + gridSize / 2 < bgHeight) {
                            canvas.drawRect(i + gridSize / 2, j + gridSize / 2,
                                    i + gridSize, j + gridSize, gridPaint);
                        }
                    }
                }
            }

            // 4. 获取ImageView中原始图片的显示范围
            float viewRatio = (float) viewWidth / viewHeight;
            float imageRatio = (float) bgWidth / bgHeight;
            int effectiveWidth, effectiveHeight;

            // For example, with a 1080 by 1920 view and a 1000 by 2000 output, 0.5625 > 0.5. The
            // crop is then round(1920*0.5)=960 wide and full height, starting at
            // x=(1080-960)/2=60. The stretched crop is drawn with no paint, so its transparent
            // pixels let the background painted earlier show through.
            if (viewRatio > imageRatio) {
                // View更宽，图片被水平居中
                effectiveHeight = viewHeight;
                effectiveWidth = Math.round(viewHeight * imageRatio);
                int excessWidth = viewWidth - effectiveWidth;
                int startX = excessWidth / 2;

                // 仅裁剪图片的主要内容区域（去除透明边框部分）
                Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap, startX, 0, effectiveWidth, effectiveHeight);
                // 调整到背景图片的原始尺寸
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, bgWidth, bgHeight, true);

                // The capture already shows the object as moved, scaled and rotated.
                canvas.drawBitmap(resizedBitmap, 0, 0, null);

                croppedBitmap.recycle();
                resizedBitmap.recycle();
            } else {
                // View更高，图片被垂直居中
                effectiveWidth = viewWidth;
                effectiveHeight = Math.round(viewWidth / imageRatio);
                int excessHeight = viewHeight - effectiveHeight;
                int startY = excessHeight / 2;

                // 仅裁剪图片的主要内容区域（去除透明边框部分）
                Bitmap croppedBitmap = Bitmap.createBitmap(sourceBitmap, 0, startY, effectiveWidth, effectiveHeight);
                // 调整到背景图片的原始尺寸
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(croppedBitmap, bgWidth, bgHeight, true);

                // The capture already shows the object as moved, scaled and rotated.
                canvas.drawBitmap(resizedBitmap, 0, 0, null);

                croppedBitmap.recycle();
                resizedBitmap.recycle();
            }

            sourceBitmap.recycle();
            return finalBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            // The worker treats null as a failed save and writes nothing.
            return null;
        }
    }

    /**
     * 从URI加载位图，进行适当的缩放以避免OOM
     */
    private Bitmap loadBitmapFromUri(Uri imageUri) throws IOException {
        // Decodes in two passes over separately opened streams. The first pass reads only the
        // bounds. The second decodes with a power-of-two inSampleSize, which keeps the longer side
        // of a large picture between about 2048 and 4096 pixels.
        try {
            // 获取输入流
            InputStream inputStream = requireContext().getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                throw new IOException("无法打开图片文件");
            }

            // 首先解码图片尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // 获取原始图片尺寸
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            // 计算缩放比例
            int maxDimension = 2048; // 最大维度
            int scale = 1;
            // For example, for 5000 by 3000, ratio = max(5000/2048, 3000/2048) ≈ 2.44. scale
            // doubles from 1 to 2 and stops because 4 > 2.44, so the picture decodes at 2500 by
            // 1500. Pictures within 2048 on both sides keep scale 1.
            if (imageWidth > maxDimension || imageHeight > maxDimension) {
                final float ratio = Math.max(
                        (float) imageWidth / maxDimension,
                        (float) imageHeight / maxDimension
                );
                while (scale * 2 <= ratio) {
                    scale *= 2;
                }
            }

            // 使用计算的缩放比例重新解码图片
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inSampleSize = scale;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // 重新打开流并解码
            inputStream = requireContext().getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                throw new IOException("无法打开图片文件");
            }

            Bitmap bitmap;
            // If the full decode runs out of memory, the stream is reopened and decoded again at
            // half that size in RGB_565, which uses two bytes per pixel instead of four.
            try {
                bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            } catch (OutOfMemoryError e) {
                // 如果仍然OOM，尝试更低质量设置
                inputStream.close();
                decodeOptions.inSampleSize *= 2;
                decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                inputStream = requireContext().getContentResolver().openInputStream(imageUri);
                if (inputStream == null) {
                    throw new IOException("无法打开图片文件");
                }
                bitmap = BitmapFactory.decodeStream(inputStream, null, decodeOptions);
            }

            inputStream.close();

            // decodeStream returns null for data it cannot decode, and that null is turned into an
            // IOException.
            if (bitmap == null) {
                throw new IOException("图片解码失败");
            }

            return bitmap;
        } catch (Exception e) {
            // Every failure, including the IOExceptions thrown above, is rethrown as one
            // IOException whose message carries the cause's message.
            throw new IOException("图片加载失败: " + e.getMessage());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // shutdown still lets an already submitted save finish; that save's UI callback then sees
        // a null binding and returns.
        if (executorService != null) {
            executorService.shutdown();
        }

        // 清理资源
        if (binding != null) {
            // Listeners are removed before binding is dropped, so the views no longer hold these
            // lambdas.
            binding.imageViewResult.clearAnimation();  // 清除动画
            binding.imageViewResult.setOnTouchListener(null);
            binding.btnBack.setOnClickListener(null);
            binding.btnChangeBackground.setOnClickListener(null);
            binding.btnSave.setOnClickListener(null);
        }

        binding = null;

        // 取消注册截屏监听
        if (screenshotReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered with this
                // activity; such a failure is only logged.
                requireActivity().unregisterReceiver(screenshotReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering screenshot receiver", e);
            }
        }

        // 清除截屏防护标志
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
