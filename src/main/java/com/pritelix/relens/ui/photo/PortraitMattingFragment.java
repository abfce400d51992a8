/*
 * Cuts a person out of a picked photo and lets the user place the cutout over a checkerboard, a
 * solid colour or a gallery image, then saves the composed picture as a JPEG in Pictures/ReLens.
 * Control runs from onViewCreated through initViews to loadImage, which decodes a downsampled
 * bitmap on the UI thread and hands it to processImage. processImage runs a MediaPipe image
 * segmenter on a single-thread executor and turns the first confidence mask into per-pixel alpha.
 * Shared fields tie the steps together: resultBitmap holds the cutout, useTransparentBackground
 * with currentLocalBackgroundUri selects the background mode, and the portrait* fields mirror the
 * touch handler's transform and are kept in the activity's preferences. Saving snapshots the
 * result view on the UI thread, composes it at output size and writes it on the executor; the
 * window stays screenshot-protected until onDestroyView.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.pritelix.relens.R;
import com.pritelix.relens.databinding.FragmentPortraitMattingBinding;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads its source image from a string argument named "imageUri". Every path that gives up on the
 * image leaves through Navigation.findNavController(requireView()), so the fragment has to be
 * shown inside a navigation graph. Each background task posts its UI work through the activity and
 * checks binding first, because the view can be destroyed while the task is still running.
 */
public class PortraitMattingFragment extends Fragment {
    private static final String TAG = "PortraitMattingFragment";
    private static final int REQUEST_PICK_BACKGROUND = 101; // 背景选择请求码
    // 背景选项列表
    private List<BackgroundItem> backgroundList = new ArrayList<>();

    /**
     * These four values mirror the touch handler's transform: its listener writes them,
     * saveTransformationState persists them and restoreTransformationState reads them back at view
     * creation. savedTransformState turns true once a transform has been saved, or when the
     * preferences already say one exists, and checkAndRestorePreviousResult uses it to push the
     * stored values back into the handler.
     */
    private float portraitScale = 1.0f;
    private float portraitTranslateX = 0;
    private float portraitTranslateY = 0;
    private float portraitRotation = 0;
    private boolean savedTransformState = false;

    /**
     * Together with currentLocalBackgroundUri this picks the mode captureCurrentView composes:
     * true always means checkerboard, even if a URI is still set; false with a URI means the image
     * background; false with no URI means the colour held as imageViewBackground's background
     * drawable. setupTransparentBackground is the only place that sets it back to true.
     */
    private boolean useTransparentBackground = true; // 默认使用透明背景

    // 使用ActivityResult API注册相册选择回调
    private final ActivityResultLauncher<Intent> backgroundPickerLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // A cancelled pick, or a result without data or without a URI, leaves the
                        // background and both mode fields unchanged. The launcher is a field
                        // initializer because activity-result launchers have to be registered
                        // while the fragment is being created, not later in its lifecycle.
                        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                            Uri backgroundUri = result.getData().getData();
                            if (backgroundUri != null) {
                                try {
                                    // The mode flag and the URI are set before the image is
                                    // decoded, and loading and applyBackground both run here on
                                    // the UI thread, where result callbacks arrive;
                                    // applyBackground reads the background view's size, which is
                                    // only meaningful once the view has been laid out.
                                    useTransparentBackground = false;
                                    // 保存背景URI
                                    currentLocalBackgroundUri = backgroundUri;
                                    // 加载选择的背景图片
                                    Bitmap originalBackground = loadBitmapFromUri(backgroundUri);
                                    // 应用背景到UI
                                    applyBackground(originalBackground);
                                    Log.d("PortraitMatting", "已选择新背景: " + backgroundUri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Toast.makeText(requireContext(),
                                            getString(R.string.background_load_failed, e.getMessage()),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }
            );

    /**
     * Set in onCreateView, replaced in initViews, and cleared at the end of onDestroyView; posted
     * blocks and callbacks test it for null to tell whether the view still exists.
     */
    private FragmentPortraitMattingBinding binding;
    private Uri imageUri;              // 原始图片URI
    /**
     * The decoded source image, downsampled to at most about twice 2048 per side by
     * loadBitmapFromUri. captureCurrentView uses its size for the saved image when no background
     * image is chosen, which is why preprocessImage refuses to recycle it.
     */
    private Bitmap originalBitmap;     // 原始图片位图
    /**
     * Written on the executor thread when masking finishes and read on the UI thread to display
     * the cutout and to allow saving; it stays null while processing runs or after a failure, and
     * checkPermissionAndSaveImage uses that to refuse a save.
     */
    private Bitmap resultBitmap;       // 处理结果位图
    /**
     * Null when model creation failed; processImage then retries creation once before giving up.
     * onDestroyView closes it by queueing the close on the executor.
     */
    private ImageSegmenter imageSegmenter; // MediaPipe图像分割模型
    /**
     * Created in initViews with a single worker thread, so segmentation, saving and the segmenter
     * close run one after another in the order they are submitted.
     */
    private ExecutorService executorService; // 执行异步任务的线程池
    /**
     * Built in setupBackgroundSelector over the list it creates; updateBackgroundSelection
     * notifies it after changing selection flags.
     */
    private BackgroundAdapter backgroundAdapter;

    private static final float CONFIDENCE_THRESHOLD = 0.5f;

    /**
     * Registered on the host activity in onViewCreated and unregistered in onDestroyView, so its
     * lifetime follows the fragment's view rather than the fragment.
     */
    private BroadcastReceiver screenshotReceiver;
    /**
     * Registered in onAttach; its callback either continues the save or undoes the progress
     * overlay and disabled button that checkPermissionAndSaveImage set before launching the
     * request.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;

    // 用于布局变更监听的变量，在initViews中初始化
    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * The permission launcher is registered here, before the fragment is created, to meet the same
     * registration timing rule as the field-initialized picker launcher. On grant the callback
     * goes straight to saveCurrentImageToGallery; on denial it hides the progress bar and
     * re-enables the save button that checkPermissionAndSaveImage disabled, since no save task
     * will run to do it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // 初始化权限请求启动器
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        saveCurrentImageToGallery();
                    } else {
                        hideProgressBar();
                        binding.btnSave.setEnabled(true);
                        Toast.makeText(requireContext(),
                                getString(R.string.need_storage_permission),
                                Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    // 当前选择的本地背景图片URI
    private Uri currentLocalBackgroundUri;


    /**
     * The root inflated here is the same view initViews later wraps again with bind(), so both
     * binding objects refer to the same widgets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentPortraitMattingBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Latched to true by enablePortraitEditMode and never set back to false in this class; it
     * makes the transform reset in enablePortraitEditMode happen only on the first call.
     */
    private boolean isPortraitEditMode = false;

    /**
     * Created in initPortraitGestures, which runs after initViews; code that can run earlier, such
     * as the posted reset after segmentation, checks it for null.
     */
    private PortraitTransformHandler portraitTouchHandler;

    /**
     * The order of steps here matters. Stored transform values are read first, initViews then
     * binds views, creates the executor and segmenter and may start loading the image, gestures
     * are wired next, and only then is the stored transform pushed into the handler, which has to
     * exist by that point. The segmentation result is posted back to the UI thread, so it runs
     * after this method returns and finds the handler and background list already set up.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 保护隐私
        // 设置安全标志，禁止截图
        requireActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        // 添加广播接收器监听截屏事件
        screenshotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("android.intent.action.SCREENSHOT")) {
                    Toast.makeText(requireContext(),
                            getString(R.string.screenshot_not_allowed),
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREENSHOT");

        // From API 33 a runtime receiver registration takes an export flag; this one is exported,
        // so broadcasts sent by other apps can reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(screenshotReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(screenshotReceiver, filter);
        }
        // 恢复上次的变换状态
        restoreTransformationState();
        // 初始化视图组件
        initViews();
        // 初始化权限处理
        initPermissionHandling();

        // 初始化人像编辑手势
        initPortraitGestures();
        // 恢复上次的变换状态，避免编辑中被中断
        checkAndRestorePreviousResult();
    }

    /**
     * 初始化MediaPipe分割器
     */
    private void initializeMediaPipe() {
        // Loads the 256x256 multiclass selfie model from the app assets in single-image mode and
        // asks for both category and confidence masks, though processImage reads only the
        // confidence masks. If creation throws, imageSegmenter keeps its previous value, which is
        // null on both paths that call this method, and a toast reports the failure.
        try {
            // 配置MediaPipe分割器选项
            ImageSegmenter.ImageSegmenterOptions options = ImageSegmenter.ImageSegmenterOptions.builder()
                    .setBaseOptions(BaseOptions.builder()
                            // 加载模型文件，这里使用256x256模型版本
                            .setModelAssetPath("selfie_multiclass_256x256.tflite")
                            .build())
                    .setRunningMode(RunningMode.IMAGE)
                    .setOutputCategoryMask(true)     // 输出类别mask
                    .setOutputConfidenceMasks(true)  // 输出置信度mask
                    .build();

            // 创建分割器实例
            imageSegmenter = ImageSegmenter.createFromOptions(requireContext(), options);
            Log.d("PortraitMatting", "MediaPipe模型初始化成功");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(),
                    getString(R.string.model_init_failed, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
        }
    }

/**
 * 处理图片的核心函数，涉及MediaPipe模型处理和掩码应用
 * @param originalBitmap 原始输入图片
 */
private void processImage(Bitmap originalBitmap) {
    // A null bitmap cannot be segmented, so the screen leaves at once; loadImage passes only
    // non-null bitmaps, so this is a guard for other callers.
    if (originalBitmap == null) {
        hideProgressBar();
        Toast.makeText(requireContext(), 
            getString(R.string.cannot_process_empty_image),
            Toast.LENGTH_SHORT).show();
        Navigation.findNavController(requireView()).navigateUp();
        return;
    }

    // 检查模型是否已加载
    if (imageSegmenter == null) {
        // A retry covers a failed creation during initViews. If the second attempt also leaves the
        // segmenter null, the method returns without navigating away, leaving the progress bar
        // hidden and the controls as they were.
        try {
            // 重新初始化模型
            initializeMediaPipe();
            if (imageSegmenter == null) {
                hideProgressBar();
                Toast.makeText(requireContext(),
                    getString(R.string.model_init_failed_retry),
                    Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            Log.e("PortraitMatting", "模型初始化失败: " + e.getMessage());
            hideProgressBar();
            Toast.makeText(requireContext(),
                getString(R.string.model_init_failed, e.getMessage()),
                Toast.LENGTH_SHORT).show();
            return;
        }
    }

    // The executor is single-threaded, so segmentation and saving run one at a time, in the order
    // they are submitted. The task can outlast the view, so it posts through the activity and
    // each step checks that the view is still there.
    Activity activity = requireActivity();
    // The activity is captured before the task starts because requireActivity() throws once the
    // fragment is detached. The task keeps the activity reference for posting, so it can still
    // reach the UI thread after the fragment's view has been destroyed.
    executorService.execute(() -> {
        // Two levels of catch split the failures: the inner one covers reading the mask and
        // building the cutout and reports mask_process_failed, the outer one covers preprocessing
        // and segmentation and reports process_failed. Both only toast and hide the progress bar,
        // so the user stays on this screen.
        try {
            // 在主线程更新UI状态
            activity.runOnUiThread(() -> {
                if (binding == null) {
                    return;
                }
                showProgressBar();
                binding.imageViewResult.setVisibility(View.VISIBLE);
                binding.layoutControls.setVisibility(View.GONE);
                Log.d("PortraitMatting", "开始图像处理");
            });

            // 预处理图片
            Bitmap processedBitmap = preprocessImage(originalBitmap);
            Log.d("PortraitMatting", "预处理图片完成，尺寸: " + 
                processedBitmap.getWidth() + "x" + processedBitmap.getHeight());

            // 转换为MediaPipe所需的格式
            Bitmap inputBitmap = Bitmap.createScaledBitmap(processedBitmap, 256, 256, true);
            // The input is squashed to 256x256 without keeping aspect ratio, so the mask covers
            // the whole preprocessed image and applyMaskDirectly stretches it back with separate x
            // and y factors. If the mask comes back at 256x256, a 1536x1024 image maps 6 by 4
            // pixels onto each mask cell.
            MPImage mpImage = new BitmapImageBuilder(inputBitmap).build();

            // 执行分割处理
            ImageSegmenterResult result = imageSegmenter.segment(mpImage);
            Log.d("PortraitMatting", "分割完成");

            // 确保结果有效
            if (result == null) {
                throw new Exception("分割结果为空");
            }

            // 获取置信度掩码
            Optional<List<MPImage>> optionalMask = result.confidenceMasks();
            // confidenceMasks() returns an Optional because confidence output can be turned off in
            // the options; it is enabled in initializeMediaPipe, and both the missing and the
            // empty case are still turned into exceptions here.
            if (!optionalMask.isPresent()) {
                throw new Exception("置信度掩码列表为空");
            }
            List<MPImage> masks = optionalMask.get();
            if (masks.isEmpty()) {
                throw new Exception("没有可用的置信度掩码");
            }

            // Throughout, low values of this mask are treated as portrait and high values as
            // background, which is what the scan below and the thresholds in applyMaskDirectly
            // rely on.
            MPImage portraitMask = masks.get(0); // 第0个掩码为背景类别的置信度

            try {
                // 提取掩码数据
                ByteBuffer buffer = ByteBufferExtractor.extract(portraitMask);
                // The float count is the buffer's byte capacity divided by four, and asFloatBuffer
                // reads the floats in the buffer's own byte order. The values are used as rows of
                // getWidth() floats, which is the layout bilinearInterpolation indexes.
                float[] maskArray = new float[buffer.capacity() / Float.BYTES];
                buffer.asFloatBuffer().get(maskArray);

                // 检查掩码是否有效 - 不立即抛出异常，而是标记有效性
                boolean maskValid = false;
                boolean hasPortraitArea = false;

                // The scan stops at the first value that is nonzero and below 0.2, so maskValid
                // only records that some nonzero value came before that point. An all-zero mask
                // throws; a mask whose nonzero values never drop below 0.2 counts as having no
                // portrait. Values of exactly 0 are skipped even though they are below the
                // threshold.
                for (int i = 0; i < maskArray.length; i++) {
                    if (maskArray[i] != 0) {
                        maskValid = true;
                        if (maskArray[i] < 0.2f) { // 人像区域通常有较低的值
                            hasPortraitArea = true;
                            break;
                        }
                    }
                }

                if (!maskValid) {
                    throw new Exception("模型输出无效：所有mask值都是0");
                }

                // 如果没有检测到人像区域，提示并返回
                if (!hasPortraitArea) {
                    // This is the only outcome of the background task that navigates away;
                    // failures in the catch blocks below keep the screen open.
                    activity.runOnUiThread(() -> {
                        // Leaving again is wrong once the user has left by Back, even while the
                        // view is still being removed.
                        if (binding == null || isRemoving()) {
                            return;
                        }
                        Toast.makeText(requireContext(),
                            getString(R.string.no_portrait_detected),
                            Toast.LENGTH_LONG).show();
                        hideProgressBar();
                        Navigation.findNavController(requireView()).navigateUp();
                    });
                    return;
                }

                // 应用掩码处理
                Log.d("PortraitMatting", "准备应用掩码到图片");
                // The cutout has the size of the preprocessed image, so at most 1536 on the longer
                // side, not the size of the decoded original.
                resultBitmap = applyMaskDirectly(
                    processedBitmap,
                    maskArray,
                    portraitMask.getWidth(),
                    portraitMask.getHeight()
                );

                if (resultBitmap == null) {
                    throw new Exception("处理后的图像为空");
                }
                Log.d("PortraitMatting", "掩码应用完成，准备更新UI");

                // 更新UI - 一次性完成所有更新
                activity.runOnUiThread(() -> {
                    // The steps put the cutout on screen, switch the background to the
                    // checkerboard, which also sets useTransparentBackground to true, show the
                    // controls and turn on edit mode; a fresh result therefore always starts with
                    // the checkerboard selected in the saved output.
                    try {
                        // 设置图片
                        binding.imageViewResult.setImageBitmap(resultBitmap);
                        Log.d("PortraitMatting", "已设置结果图像到ImageView，图像尺寸: " + 
                            resultBitmap.getWidth() + "x" + resultBitmap.getHeight());

                        // 确保ImageView可见
                        binding.imageViewResult.setVisibility(View.VISIBLE);

                        // 隐藏进度条
                        hideProgressBar();

                        // 设置背景
                        setupTransparentBackground();

                        // 显示控件
                        binding.layoutControls.setVisibility(View.VISIBLE);

                        // 重置人像变换，确保居中显示
                        binding.imageViewResult.post(() -> {
                            // This reset is posted, so it runs after the whole enclosing block has
                            // finished, including enablePortraitEditMode; the null check matters
                            // because the handler is only created after initViews.
                            if (portraitTouchHandler != null) {
                                portraitTouchHandler.resetTransformation();
                                Log.d("PortraitMatting", "已重置人像变换以确保居中显示");
                            }
                        });
                        enablePortraitEditMode();
                        // 显示成功消息
                        Toast.makeText(requireContext(), 
                            getString(R.string.portrait_matting_complete), 
                            Toast.LENGTH_SHORT).show();
                        // 记录日志，便于调试
                        Log.d("PortraitMatting", "UI更新完成，应该显示结果图像");
                        Log.d("PortraitMatting", "ImageView状态: " +
                                "可见性=" + (binding.imageViewResult.getVisibility() == View.VISIBLE ? "可见" : "不可见") +
                                ", 宽度=" + binding.imageViewResult.getWidth() +
                                ", 高度=" + binding.imageViewResult.getHeight());
                    } catch (Exception e) {
                        Log.e("PortraitMatting", "UI更新异常: " + e.getMessage());
                        e.printStackTrace();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("PortraitMatting", "Mask处理异常: " + e.getMessage());

                // Failures after segmentation leave layoutControls hidden, because the task hid it
                // at the start and only the success path shows it again.
                activity.runOnUiThread(() -> {
                    if (binding == null) {
                        return;
                    }
                    Toast.makeText(requireContext(),
                        getString(R.string.mask_process_failed, e.getMessage()),
                        Toast.LENGTH_SHORT).show();

                    hideProgressBar();
                });
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PortraitMatting", "处理异常: " + e.getMessage());
            
            // 显示错误信息但不中断UI响应
            activity.runOnUiThread(() -> {
                if (binding == null) {
                    return;
                }
                Toast.makeText(requireContext(),
                    getString(R.string.process_failed, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
                
                hideProgressBar();
            });
        }
    });
}
/**
 * 加载图片资源并触发处理流程
 * 主要功能：
 * 1. 显示加载状态和进度条
 * 2. 调用loadBitmapFromUri()处理图片加载
 * 3. 控制UI状态显示
 * 4. 异常处理和错误提示
 */
    private void loadImage() {
    // Runs on the UI thread: the bitmap is decoded here synchronously and only segmentation is
    // handed to the executor. With no URI it returns silently, leaving the screen without an
    // image.
    if (imageUri == null) return;

    // OutOfMemoryError is an Error rather than an Exception, so it needs its own inner catch; both
    // failure paths toast, hide the progress bar and navigate up.
    try {
        showProgressBar();
        binding.imageViewResult.setVisibility(View.VISIBLE);
        binding.layoutControls.setVisibility(View.GONE);

        try {
            originalBitmap = loadBitmapFromUri(imageUri);
            if (originalBitmap != null) {
                processImage(originalBitmap);
            } else {
                Toast.makeText(requireContext(),
                    getString(R.string.image_load_failed, imageUri),
                    Toast.LENGTH_SHORT).show();
                hideProgressBar();
                Navigation.findNavController(requireView()).navigateUp();
            }
        } catch (OutOfMemoryError e) {
            Log.e("PortraitMatting", "图片过大，内存不足: " + e.getMessage());
            Toast.makeText(requireContext(),
                getString(R.string.image_too_large_please_select_smaller),
                Toast.LENGTH_LONG).show();
            hideProgressBar();
            Navigation.findNavController(requireView()).navigateUp();
        }
    } catch (Exception e) {
        e.printStackTrace();
        Toast.makeText(requireContext(),
            getString(R.string.image_load_failed, e.getMessage()),
            Toast.LENGTH_SHORT).show();
        hideProgressBar();
        Navigation.findNavController(requireView()).navigateUp();
    }
}

    /**
     * Both show and hide do nothing once binding is null, so posted blocks can call them after the
     * view is gone.
     */
    private void showProgressBar() {
        if (binding != null) {
            binding.progressBarBackground.setVisibility(View.VISIBLE);
            binding.progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgressBar() {
        if (binding != null) {  // 确保binding不为null
            binding.progressBar.setVisibility(View.GONE);
            binding.progressBarBackground.setVisibility(View.GONE);
        }
    }

/**
 * 检查存储权限并触发图片保存流程
 * 主要功能：
 * 1. 验证处理结果是否存在
 * 2. 根据Android版本处理权限逻辑
 * 3. 控制UI状态下的交互可用性
 * 4. 显示加载状态反馈
 */
private void checkPermissionAndSaveImage() {
    // 检查是否有处理结果
    if (resultBitmap == null) {
        // resultBitmap stays null until a background task has finished masking, so a tap during
        // processing only shows this message and nothing is saved.
        Toast.makeText(requireContext(), "图片处理中，请稍后再试", Toast.LENGTH_SHORT).show();
        return;
    }

    // 显示进度条并禁用保存按钮
    showProgressBar();
    // The button stays disabled until the save task's UI callback, the null-result path in
    // saveCurrentImageToGallery or a permission denial re-enables it.
    binding.btnSave.setEnabled(false);

    // Android 9(API 28)及以下需要请求WRITE_EXTERNAL_STORAGE权限
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
        // WRITE_EXTERNAL_STORAGE is checked only up to API 28; from API 29 the MediaStore insert
        // in saveCurrentImageToGallery can add an image to Pictures without it.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 没有权限，请求权限
            requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            saveCurrentImageToGallery();
        }
    } else {
        // Android 10及以上不需要请求WRITE_EXTERNAL_STORAGE权限
        saveCurrentImageToGallery();
    }
}

/**
 * 将当前显示结果保存到系统相册
 * 主要功能：
 * 1. 生成唯一文件名（ReLens_Portrait_时间戳.jpg）
 * 2. 适配不同Android版本的存储机制
 * 3. 使用MediaStore API（Android 10+）和传统文件存储（旧版）
 * 4. 错误处理和UI反馈
 */
    private void saveCurrentImageToGallery() {
    // This method is called on the UI thread, so posting the reset just defers it to the next
    // message; the toast is shown directly.
    if (resultBitmap == null) {
        requireActivity().runOnUiThread(() -> {
            hideProgressBar();
            binding.btnSave.setEnabled(true);
        });
        Toast.makeText(requireContext(),
            getString(R.string.no_image_to_save),
            Toast.LENGTH_SHORT).show();
        return;
    }

    // 获取屏幕上显示的图像，这已包含了所有应用的效果（背景+人像变换）；视图只在UI线程读取
    Bitmap finalBitmap = captureCurrentView();
    // The activity is captured on the UI thread for the same reason as in processImage: the task
    // needs it for the content resolver and for posting back, possibly after the fragment has been
    // detached.
    Activity activity = requireActivity();
    executorService.execute(() -> {
        // The display name carries the current time in milliseconds, so saves made at different
        // milliseconds get different names.
        String fileName = "ReLens_Portrait_" + System.currentTimeMillis() + ".jpg";
        boolean success = false;

        try {
            // A failed composition is reported as a failed save, and nothing is written.
            if (finalBitmap == null) {
                throw new IOException("合成图片失败");
            }
            Log.d("PortraitMatting", "保存最终图片: 尺寸=" + finalBitmap.getWidth() + "x" + finalBitmap.getHeight());

            // 使用MediaStore保存图片
            ContentResolver resolver = activity.getContentResolver();
            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

            // From API 29 a row is inserted with RELATIVE_PATH Pictures/ReLens and the JPEG,
            // quality 95, is streamed into the returned URI; a null URI or a null stream leaves
            // success false without an exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用新的MediaStore API
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/ReLens");

                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                if (imageUri != null) {
                    // try-with-resources closes the output stream even when compress throws, and
                    // the exception then reaches the outer catch and counts as a failed save.
                    try (OutputStream fos = resolver.openOutputStream(imageUri)) {
                        if (fos != null) {
                            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                            success = true;
                        }
                    }
                }
            } else {
                // 兼容老版本
                File picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "ReLens");

                // Older releases write a real file into the public Pictures/ReLens directory and
                // then register its absolute path through the DATA column so the image shows up in
                // the media index.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }

                File imageFile = new File(picturesDir, fileName);
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    finalBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                    contentValues.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    success = true;
                }
            }

            // 清理资源
            finalBitmap.recycle();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PortraitMatting", "保存图片失败: " + e.getMessage());
        }

        // 在主线程更新UI
        final boolean finalSuccess = success;
        // success is copied into a final local just above because a lambda can capture only
        // effectively final variables, and success is reassigned inside the try.
        activity.runOnUiThread(() -> {
            // The view is gone if the user left while the save ran.
            if (binding == null) {
                return;
            }
            hideProgressBar();
            binding.btnSave.setEnabled(true);

            if (finalSuccess) {
                Toast.makeText(requireContext(),
                        getString(R.string.save_photo_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(requireContext(),
                        getString(R.string.save_photo_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    });
}
/**
 * 核心坐标系转换函数，将视图坐标映射到最终图片坐标系
 * 参数说明：
 * @param viewX 原始视图x坐标
 * @param viewY 原始视图y坐标
 * @param viewWidth 视图宽度
 * @param viewHeight 视图高度
 * @param finalWidth 最终图片宽度
 * @param finalHeight 最终图片高度
 * @return 返回转换后的图片坐标数组
 */
private float[] mapViewToFinalCoordinates(float viewX, float viewY,
        int viewWidth, int viewHeight,
        int finalWidth, int finalHeight) {

// 计算缩放因子 - 视图到最终图片的最小缩放比例
float scaleX = finalWidth / (float) viewWidth;
float scaleY = finalHeight / (float) viewHeight;
float scale = Math.min(scaleX, scaleY);

// 视图中心点
float centerX = viewWidth / 2f;
float centerY = viewHeight / 2f;

// 将坐标从视图空间映射到图片空间
// 基本原则：首先平移到中心点，然后缩放，最后平移到最终图片中心
float finalX = (viewX - centerX) * scale + finalWidth / 2f;
float finalY = (viewY - centerY) * scale + finalHeight / 2f;

Log.d("PortraitMatting", String.format(
    "坐标映射: 视图坐标(%.1f,%.1f) -> 最终坐标(%.1f,%.1f)",
    viewX, viewY, finalX, finalY));

return new float[]{finalX, finalY};
}
/**
 * 核心截图方法，捕获当前视图并创建最终图片
 * 主要流程：
 * 1. 确定最终图片尺寸（使用背景图分辨率）
 * 2. 创建与视图同尺寸的临时位图
 * 3. 创建最终输出位图
 * 4. 应用背景（图片背景或透明背景）
 * 5. 应用人像变换和绘制
 */
    private Bitmap captureCurrentView() {
    // The output size comes from the chosen background image's bounds when a URI is set, otherwise
    // from originalBitmap. The result view is snapshotted, cropped to the area the content fills,
    // stretched to that size and drawn over a freshly painted background. It reads view sizes and
    // the drawing cache, so it has to run on the UI thread; any exception yields null, which the
    // save task reports as a failed save.
    try {
        // 视图尺寸（显示窗口）
        int viewWidth = binding.imageViewResult.getWidth();
        int viewHeight = binding.imageViewResult.getHeight();

        // 确定最终保存图像的尺寸
        int finalWidth, finalHeight;

        // 最终输出图像尺寸，默认使用原始图片尺寸
        if (currentLocalBackgroundUri != null) {
            // 如果有选择背景图片，使用背景图片的尺寸
            try {
                // inJustDecodeBounds reads only the image header, so outWidth and outHeight become
                // known without allocating pixels; if opening or reading fails, the original
                // image's size is used instead.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // 只解码尺寸信息
                InputStream stream = requireContext().getContentResolver().openInputStream(currentLocalBackgroundUri);
                BitmapFactory.decodeStream(stream, null, options);
                stream.close();

                finalWidth = options.outWidth;
                finalHeight = options.outHeight;
                Log.d("PortraitMatting", String.format("使用背景图片尺寸: %dx%d", finalWidth, finalHeight));
            } catch (Exception e) {
                // 如果无法获取背景尺寸，使用原图尺寸
                finalWidth = originalBitmap.getWidth();
                finalHeight = originalBitmap.getHeight();
                Log.e("PortraitMatting", "获取背景图片尺寸失败: " + e.getMessage());
            }
        } else {
            // 使用原图尺寸
            finalWidth = originalBitmap.getWidth();
            finalHeight = originalBitmap.getHeight();
        }

        // 截取当前视图位图
        binding.imageViewResult.setDrawingCacheEnabled(true);
        // Drawing cache is switched on only for this read and off again right after, so the view's
        // normal rendering is unaffected.
        binding.imageViewResult.buildDrawingCache(true);
        Bitmap viewBitmap = Bitmap.createBitmap(binding.imageViewResult.getDrawingCache());
        binding.imageViewResult.setDrawingCacheEnabled(false);
        Log.d("PortraitMatting", String.format("截取的视图位图: 尺寸=%dx%d",
                viewBitmap.getWidth(), viewBitmap.getHeight()));

        // 创建最终位图的画布，完全丢弃视图的尺寸信息
        Bitmap finalBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);

        // 应用背景（使用原始尺寸）
        if (currentLocalBackgroundUri != null && !useTransparentBackground) {
            // The background image is decoded again through loadBitmapFromUri and stretched to the
            // output size, which is its full original size. A 5000x3000 image is decoded at sample
            // size 2, so as 2500x1500, and scaled back up to 5000x3000 here. If decoding fails the
            // canvas is filled white instead.
            try {
                Bitmap background = loadBitmapFromUri(currentLocalBackgroundUri);
                Bitmap scaledBackground = Bitmap.createScaledBitmap(background, finalWidth, finalHeight, true);
                canvas.drawBitmap(scaledBackground, 0, 0, null);
                scaledBackground.recycle();
                background.recycle();
            } catch (Exception e) {
                e.printStackTrace();
                canvas.drawColor(Color.WHITE);
            }
        } else if (!useTransparentBackground) {
            // 使用纯色背景
            int bgColor = Color.WHITE;
            // The colour is read back from imageViewBackground's background drawable, where
            // handleBackgroundSelection stores a solid colour choice; any drawable that is not a
            // ColorDrawable leaves white.
            if (binding != null && binding.imageViewBackground != null) {
                // 从当前ImageView背景获取颜色
                Drawable background = binding.imageViewBackground.getBackground();
                ColorDrawable colorDrawable = (background instanceof ColorDrawable)
                        ? (ColorDrawable) background : null;

                if (colorDrawable != null) {
                    bgColor = colorDrawable.getColor();
                    Log.d("PortraitMatting", "使用纯色背景绘制最终图像，颜色: " + bgColor);
                }
            }
            canvas.drawColor(bgColor);
        } else {
            // 使用透明背景
            // 先绘制一个浅色底色，让保存的图片也有棋盘格效果
            canvas.drawColor(Color.parseColor("#F5F5F5")); // 淡灰色背景

            // 添加棋盘格效果
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#E0E0E0")); // 只使用一种棋盘格颜色

            // Each 32-pixel cell gets two 16-pixel squares on its diagonal in the darker grey over
            // the lighter fill; the lower-right square is skipped when it would start outside the
            // bitmap. With a width of 40 the cells start at x=0 and x=32, and at x=32 the second
            // square would start at 48, so only the upper-left one is drawn. JPEG has no alpha
            // channel, so this pattern is what ends up in the saved pixels.
            int blockSize = 16; // 棋盘格大小

            for (int y = 0; y < finalHeight; y += blockSize * 2) {
                for (int x = 0; x < finalWidth; x += blockSize * 2) {
                    canvas.drawRect(x, y, x + blockSize, y + blockSize, paint);
                    if (x + blockSize < finalWidth && y + blockSize < finalHeight) {
                        canvas.drawRect(x + blockSize, y + blockSize,
                                x + blockSize * 2, y + blockSize * 2, paint);
                    }
                }
            }
            Log.d("PortraitMatting", "已绘制透明背景棋盘格");
        }

        // 绘制人像，考虑变换
        // 步骤1: 计算视图到图像的映射关系
        // 图像原始尺寸
        float imageAspectRatio = finalWidth / (float) finalHeight;

        // 确定在视图中的显示区域（考虑fitCenter缩放类型）
        // 如果视图比例更宽，图像会被完整显示(高度填满)
        // 如果视图比例更高，图像会被完整显示(宽度填满)
        float scaledWidth, scaledHeight;
        // The crop assumes the content sits centred in the view, fitted to the output aspect
        // ratio. A 1080x1920 view with a 1000x1000 output has a view ratio of 0.5625, not wider
        // than 1, so the width fills: srcHeight is 1080, srcTop is (1920-1080)/2 = 420, and the
        // 1080x1080 band in the middle is kept.
        int srcLeft = 0, srcTop = 0, srcWidth = viewWidth, srcHeight = viewHeight;

        // 计算有效显示区域（去除透明边距）
        if (viewWidth / (float) viewHeight > imageAspectRatio) {
            // 视图更宽，图像高度填满
            scaledHeight = viewHeight;
            scaledWidth = scaledHeight * imageAspectRatio;
            srcWidth = Math.round(scaledWidth);
            srcLeft = (viewWidth - srcWidth) / 2;
        } else {
            // 图像宽度填满
            scaledWidth = viewWidth;
            scaledHeight = scaledWidth / imageAspectRatio;
            srcHeight = Math.round(scaledHeight);
            srcTop = (viewHeight - srcHeight) / 2;
        }

        Log.d("PortraitMatting", String.format("有效显示区域: 尺寸=%dx%d, 边距=(%d,%d)",
                srcWidth, srcHeight, srcLeft, srcTop));

        // 裁剪视图位图，仅保留有效显示区域
        Bitmap croppedViewBitmap = Bitmap.createBitmap(viewBitmap, srcLeft, srcTop, srcWidth, srcHeight);

        // 步骤2: 按背景类型绘制人像
        if (currentLocalBackgroundUri != null && !useTransparentBackground) {
            // 应用选择的背景图片
            Bitmap scaledPortrait = Bitmap.createScaledBitmap(
                    croppedViewBitmap, finalWidth, finalHeight, true);
            // The image-background branch draws through a filtering paint; the colour branch below
            // repaints the whole canvas with the opaque colour before drawing, so the colour
            // painted earlier is replaced rather than blended.
            applyPortraitToBackground(canvas, scaledPortrait, finalWidth, finalHeight);
            scaledPortrait.recycle();
        } else if (!useTransparentBackground) {
            Bitmap scaledPortrait = Bitmap.createScaledBitmap(
                    croppedViewBitmap, finalWidth, finalHeight, true);

            // 清除画布并填充背景色
            int bgColor = Color.WHITE;
            if (binding != null && binding.imageViewBackground != null &&
                    binding.imageViewBackground.getBackground() instanceof ColorDrawable) {
                bgColor = ((ColorDrawable) binding.imageViewBackground.getBackground()).getColor();
            }
            canvas.drawColor(bgColor);

            // The capture already shows the portrait as moved, scaled and rotated.
            canvas.drawBitmap(scaledPortrait, 0, 0, null);
            scaledPortrait.recycle();
            Log.d("PortraitMatting", "已应用纯色背景到最终图像，颜色: " + bgColor);
        } else {
            // 透明背景 - 分割图像已包含透明信息
            Bitmap scaledPortrait = Bitmap.createScaledBitmap(
                    croppedViewBitmap, finalWidth, finalHeight, true);

            // The capture already shows the portrait as moved, scaled and rotated.
            canvas.drawBitmap(scaledPortrait, 0, 0, null);
            scaledPortrait.recycle();
            Log.d("PortraitMatting", "已应用透明背景到最终图像");
        }

        // 清理资源
        viewBitmap.recycle();
        // Only the intermediate bitmaps are recycled here; finalBitmap is returned and the save
        // task recycles it after encoding.
        croppedViewBitmap.recycle();

        Log.d("PortraitMatting", String.format("最终图像: 尺寸=%dx%d",
                finalBitmap.getWidth(), finalBitmap.getHeight()));
        return finalBitmap;
    } catch (Exception e) {
        Log.e("PortraitMatting", "captureCurrentView异常: " + e.getMessage());
        e.printStackTrace();

        // 出现异常时返回null，保存按失败处理
        return null;
    }
}

    /**
     * 从视图获取位图
     */
    private Bitmap captureView(View view) {
        // 临时提高视图渲染质量
        boolean isHardwareAccelerated = view.isHardwareAccelerated();
        if (isHardwareAccelerated) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // 创建缓存
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache(true);

        // 强制重新布局
        view.post(() -> {
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY)
            );
            view.layout(0, 0, view.getWidth(), view.getHeight());
        });

        // 获取位图
        Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());

        // 清理缓存
        view.setDrawingCacheEnabled(false);

        // 恢复硬件加速
        if (isHardwareAccelerated) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        return bitmap;
    }

    // 将人像绘制到背景画布上
    private void applyPortraitToBackground(Canvas canvas, Bitmap imageBitmap, int width, int height) {
        // Draws at the origin without scaling, so the caller has to pass a bitmap already sized to
        // the canvas, as captureCurrentView does with the stretched snapshot.
        try {
            // 创建带抗锯齿的绘图工具
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);

            canvas.drawBitmap(imageBitmap, 0, 0, paint);

        } catch (Exception e) {
            // 转换失败时静默记录错误
            Log.e("PortraitMatting", "应用人像到背景失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 从URI加载Bitmap
     */
    private Bitmap loadBitmapFromUri(Uri uri) throws IOException {
        // Two passes over the same URI: a bounds-only decode, then a real decode with a
        // power-of-two inSampleSize. Each pass opens a new stream because the first one has been
        // consumed. Any Exception, including a null decode result, is rethrown as IOException
        // carrying the original message.
        try {
            // 获取输入流
            InputStream input = requireContext().getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IOException("无法打开图片文件");
            }

            // 首先获取图片原始尺寸
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, options);
            input.close();

            // 获取原始尺寸
            int width = options.outWidth;
            int height = options.outHeight;

            Log.d("PortraitMatting", "图片原始尺寸: " + width + "x" + height);

            // 设置合理的最大尺寸
            final int MAX_SIZE = 2048;

            // 计算合适的采样率(2的幂)
            int sampleSize = 1;
            // sampleSize becomes the largest power of two not above the overshoot ratio, so the
            // longer side can still end up close to twice MAX_SIZE. A 6000x4000 image gives a
            // ratio of about 2.93, sampleSize 2, and a 3000x2000 bitmap; a 4000x3000 image gives
            // about 1.95, stays at 1, and is decoded at full size.
            if (width > MAX_SIZE || height > MAX_SIZE) {
                float scale = Math.max(
                        width / (float) MAX_SIZE,
                        height / (float) MAX_SIZE
                );
                while (sampleSize * 2 <= scale) {
                    sampleSize *= 2;
                }
            }

            // 现在实际解码图片
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888; // 使用标准ARGB格式

            Log.d("PortraitMatting", "使用采样率: " + sampleSize);

            // 重新获取输入流
            input = requireContext().getContentResolver().openInputStream(uri);
            if (input == null) {
                throw new IOException("无法打开图片文件");
            }

            // 解码图片
            Bitmap bitmap;
            // On OutOfMemoryError the decode is tried once more with double the sample size and
            // RGB_565, which uses two bytes per pixel instead of four. A second OutOfMemoryError
            // is an Error, so it passes the catch of Exception below and reaches the caller;
            // loadImage has its own handler for it.
            try {
                bitmap = BitmapFactory.decodeStream(input, null, options);
            } catch (OutOfMemoryError e) {
                // 如果内存不足，增加采样率重试
                input.close();
                options.inSampleSize *= 2;
                options.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更省内存的格式
                Log.d("PortraitMatting", "OOM，增加采样率到: " + options.inSampleSize);

                input = requireContext().getContentResolver().openInputStream(uri);
                if (input == null) {
                    throw new IOException("无法打开图片文件");
                }
                bitmap = BitmapFactory.decodeStream(input, null, options);
            }

            input.close();

            if (bitmap == null) {
                throw new IOException("图片解码失败");
            }

            Log.d("PortraitMatting", "成功加载图片，尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            return bitmap;
        } catch (Exception e) {
            Log.e("PortraitMatting", "加载图片失败: " + e.getMessage());
            e.printStackTrace();
            throw new IOException("图片加载失败: " + e.getMessage());
        }
    }

    /**
     * 预处理图片以优化处理性能
     * @param bitmap 原始图片
     * @return 处理后的图片
     */
    private Bitmap preprocessImage(Bitmap bitmap) {
        // Caps the longer side at 1536 while keeping the aspect ratio; a bitmap that already fits
        // is returned unchanged. A 3000x2000 bitmap gives min(0.512, 0.768) = 0.512 and becomes
        // 1536x1024.
        try {
            final int MAX_SIZE = 1536;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            
            Log.d("PortraitMatting", "预处理图片: 原始尺寸=" + width + "x" + height);
            
            // 检查是否需要缩放
            if (width <= MAX_SIZE && height <= MAX_SIZE) {
                return bitmap; // 不需要缩放
            }
            
            float ratio = Math.min(
                (float) MAX_SIZE / width,
                (float) MAX_SIZE / height
            );
            
            int targetWidth = Math.round(width * ratio);
            int targetHeight = Math.round(height * ratio);
            
            Log.d("PortraitMatting", "缩放图片: 新尺寸=" + targetWidth + "x" + targetHeight + ", 缩放比例=" + ratio);
            
            Bitmap result = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            
            // 立即回收原始大图，防止内存泄漏
            if (bitmap != result && bitmap != originalBitmap) { // 不要回收原始引用
                // The originalBitmap field is excluded because captureCurrentView still reads its
                // size; loadImage passes that very bitmap into processImage, so in that path the
                // input is kept.
                bitmap.recycle();
            }
            
            return result;
        } catch (OutOfMemoryError e) {
            // If scaling runs out of memory, a second attempt aims at 768 on the longer side; an
            // Exception during that attempt becomes a RuntimeException that processImage's outer
            // catch reports as a processing failure.
            Log.e("PortraitMatting", "预处理图片时内存不足: " + e.getMessage());
            // 如果预处理失败，尝试用更小的尺寸
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                final int SMALLER_SIZE = 768; // 更小的尺寸
                
                float ratio = Math.min(
                    (float) SMALLER_SIZE / width,
                    (float) SMALLER_SIZE / height
                );
                
                int targetWidth = Math.round(width * ratio);
                int targetHeight = Math.round(height * ratio);
                
                Log.d("PortraitMatting", "紧急缩放图片: 新尺寸=" + targetWidth + "x" + targetHeight);
                
                return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            } catch (Exception ex) {
                // 如果仍然失败，抛出异常让上层处理
                throw new RuntimeException("图片太大，无法处理");
            }
        }
    }

    /**
     * Teardown order matters: the receiver and the secure flag are removed from the activity
     * first, the segmenter close is queued on the executor before shutdown, listeners are
     * detached, and binding is cleared last so posted blocks arriving later see null and return.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (screenshotReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws, so the call is wrapped
                // to keep the rest of the teardown running.
                requireActivity().unregisterReceiver(screenshotReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering screenshot receiver", e);
            }
        }
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        Log.d("PortraitMatting", "onDestroyView被调用，正在清理资源");

        // 释放MediaPipe资源: queued behind a segmentation still waiting or running on the executor
        if (imageSegmenter != null) {
            executorService.execute(imageSegmenter::close);
        }

        // 关闭线程池
        if (executorService != null) {
            // shutdown() still runs tasks that are already queued, including the close queued
            // above, but rejects any later execute call on this executor.
            executorService.shutdown();
        }

        // 清理视图状态
        if (binding != null) {
            binding.imageViewResult.clearAnimation();
            binding.imageViewResult.setOnTouchListener(null);
            binding.btnBack.setOnClickListener(null);
            binding.btnChangeBackground.setOnClickListener(null);
            binding.btnSave.setOnClickListener(null);

            // 移除布局监听器
            if (layoutChangeListener != null) {
                binding.imageViewResult.removeOnLayoutChangeListener(layoutChangeListener);
                Log.d("PortraitMatting", "已移除布局变化监听器");
            }
        }

        // From here on, every binding null check in posted blocks and callbacks returns early.
        binding = null;

    }
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * The chosen image comes back in backgroundPickerLauncher's callback, which switches to an
     * image background; until then nothing about the background changes.
     */
    private void openGalleryForBackground() {
        // 最简单的相册启动方式
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        backgroundPickerLauncher.launch(intent);
    }


    /**
     * Selection is compared by identity, so exactly one item ends up selected when the given item
     * is in backgroundList and none otherwise; the whole list is then redrawn.
     */
    private void updateBackgroundSelection(BackgroundItem selected) {
        for (BackgroundItem item : backgroundList) {
            item.setSelected(item == selected);
        }
        backgroundAdapter.notifyDataSetChanged();
    }

    // 将背景图片应用到背景视图
    private void applyBackground(Bitmap background) {
        // 计算视图与背景图的宽高比
        float viewAspectRatio = (float) binding.imageViewBackground.getWidth() /
                binding.imageViewBackground.getHeight();
        float bitmapAspectRatio = (float) background.getWidth() / background.getHeight();

        if (bitmapAspectRatio > viewAspectRatio) {
            // 背景图更宽
            binding.imageViewBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            // 背景图更高
            binding.imageViewBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The image replaces the checkerboard or colour shown before. Clearing the background
        // colour matters because a solid colour choice is stored as the view's background rather
        // than its image, and would otherwise remain behind the picture.
        binding.imageViewBackground.setImageBitmap(background);
        binding.imageViewBackground.setBackgroundColor(Color.TRANSPARENT);
        binding.imageViewBackground.setVisibility(View.VISIBLE);

        Log.d("PortraitMatting", String.format("应用背景图片：尺寸=%dx%d, 视图尺寸=%dx%d, 比例=%.2f",
                background.getWidth(), background.getHeight(),
                binding.imageViewBackground.getWidth(), binding.imageViewBackground.getHeight(),
                bitmapAspectRatio));
    }

    // 启用人像编辑模式（移动、缩放、旋转）
    private void enablePortraitEditMode() {
        // Only the first call does anything: it resets the transform fields and the handler to
        // identity and then leaves the flag set, so later background changes keep the user's
        // placement.
        if (!isPortraitEditMode) {
            isPortraitEditMode = true;

            // 确保人像图层可见
            binding.imageViewResult.setVisibility(View.VISIBLE);

            // 重置人像变换参数
            portraitScale = 1.0f;
            portraitRotation = 0.0f;
            portraitTranslateX = 0.0f;
            portraitTranslateY = 0.0f;
            Log.d("PortraitMatting", "启用人像编辑模式: 重置变换参数");

            // 重置手势处理器
            if (portraitTouchHandler != null) {
                portraitTouchHandler.resetTransformation();
            }

            // 设置标记以表示处于编辑模式
            binding.imageViewResult.setTag(true);
        }
    }

    // 初始化人像手势操作
    private void initPortraitGestures() {
        // 初始化手势处理器
        portraitTouchHandler = new PortraitTransformHandler(binding.imageViewResult,
                new PortraitTransformHandler.TransformationListener() {
                    // Every change the handler reports is copied into the fields and written to
                    // the activity's preferences straight away, so the latest transform is what
                    // restoreTransformationState reads the next time the view is created.
                    @Override
                    public void onTransformationChanged(float scale, float rotation, float translateX, float translateY) {
                        // 更新当前变换参数
                        portraitScale = scale;
                        portraitRotation = rotation;
                        portraitTranslateX = translateX;
                        portraitTranslateY = translateY;

                        saveTransformationState();
                        // 记录当前变换状态
                        updateTransformationStateDisplay();
                    }
                });

        // 设置触摸监听器
        binding.imageViewResult.setOnTouchListener((v, event) -> {
            // 如果有背景选择器显示，点击图像时隐藏它
            if (event.getAction() == MotionEvent.ACTION_DOWN &&
                    binding.recyclerViewBackgrounds.getVisibility() == View.VISIBLE) {
                // A touch that closes the open background picker is consumed here and never
                // reaches the handler, so it cannot start a drag or pinch.
                binding.recyclerViewBackgrounds.setVisibility(View.GONE);
                Log.d("PortraitMatting", "点击了图像视图，隐藏背景选择器");
                return true;
            }
            return portraitTouchHandler.onTouch(v, event);
        });

        // 点击主布局
        binding.layoutMain.setOnClickListener(v -> {
            // 如果背景选择器可见，点击主布局时隐藏它
            if (binding.recyclerViewBackgrounds.getVisibility() == View.VISIBLE) {
                binding.recyclerViewBackgrounds.setVisibility(View.GONE);
                Log.d("PortraitMatting", "点击了主布局，隐藏背景选择器");
            }
        });
        Log.d("PortraitMatting", "初始化人像编辑手势完成");
    }

    // 应用已保存的人像变换状态
    private void applyPortraitTransformation() {
        if (savedTransformState) {
            portraitTouchHandler.setTransformation(
                    portraitScale, portraitRotation, portraitTranslateX, portraitTranslateY);
        }
    }

    // 向背景列表添加基础选项
    private void loadBackgrounds() {
        // 添加选项
        backgroundList.add(BackgroundItem.createTransparent());
        backgroundList.add(BackgroundItem.createGallery());
    }

    /**
     * 将掩码应用到图片，生成带透明通道的人像图
     */
    private Bitmap applyMaskDirectly(Bitmap originalImage, float[] maskArray, int maskWidth, int maskHeight) {
        // Turns the low-resolution confidence mask into per-pixel alpha in three steps: bilinear
        // upsampling to image size, a blur of values strictly between 0.2 and 0.4 by smoothEdges,
        // then a mapping to alpha. Values up to 0.2 keep the pixel opaque, values below 0.3 fade
        // out linearly, and all other values make the pixel fully transparent.
        int width = originalImage.getWidth();
        int height = originalImage.getHeight();

        // 创建新的位图，使用8位透明通道
        Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This local shadows the field of the same name; processImage stores the returned bitmap
        // into the field.
        resultBitmap.setHasAlpha(true); // 确保支持透明通道

        // 获取像素数据
        int[] originalPixels = new int[width * height];
        // Pixels are read as packed ARGB ints in row order, matching the y*width+x index used when
        // writing the result.
        originalImage.getPixels(originalPixels, 0, width, 0, 0, width, height);

        // 确保结果数组初始化为透明像素
        int[] resultPixels = new int[width * height];

        // 计算缩放比例
        float scaleX = (float) width / maskWidth;
        // scaleX and scaleY are image pixels per mask cell, and dividing by them maps each image
        // pixel back into mask coordinates. An image 1536 wide over a 256-wide mask gives 6, so
        // image column 300 reads mask column 50.
        float scaleY = (float) height / maskHeight;

        // 记录最小和最大mask值，帮助调试
        float minMaskValue = Float.MAX_VALUE;
        float maxMaskValue = Float.MIN_VALUE;
        float avgMaskValue = 0;

        // The minimum, maximum and average are only logged and do not affect the output.
        for (float value : maskArray) {
            minMaskValue = Math.min(minMaskValue, value);
            maxMaskValue = Math.max(maxMaskValue, value);
            avgMaskValue += value;
        }
        avgMaskValue /= maskArray.length;

        Log.d("PortraitMatting", String.format("掩码信息: 最小值=%.4f, 最大值=%.4f, 平均值=%.4f",
                minMaskValue, maxMaskValue, avgMaskValue));

        // 应用双线性插值以提高质量
        float[][] finalMask = new float[height][width];

        // finalMask holds one float per image pixel, so a 1536x1536 image needs about 2.36 million
        // floats, on top of two int arrays of the same length.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                float sourceX = x / scaleX;
                float sourceY = y / scaleY;

                // 使用双线性插值获取平滑过渡的mask
                float maskValue = bilinearInterpolation(
                        maskArray,
                        sourceX, sourceY,
                        maskWidth, maskHeight
                );

                finalMask[y][x] = maskValue;
            }
        }

        // 应用额外的边缘平滑处理
        smoothEdges(finalMask, 2);

        // 应用最终的mask
        int portraitCount = 0; // 记录识别为人像的像素数量

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                float maskValue = finalMask[y][x];

                // 对于值较低的区域(可能是人像)，保留原始像素
                if (maskValue <= 0.2f) { // 降低阈值，使更多像素被视为人像
                    // Alpha is forced to 0xFF and only the RGB bytes are copied, so any alpha the
                    // source pixel had is dropped.
                    int original = originalPixels[index];
                    // 获取原始像素RGB分量
                    resultPixels[index] = 0xFF000000 | // 不透明度
                            ((original >> 16) & 0xFF) << 16 | // R
                            ((original >> 8) & 0xFF) << 8 | // G
                            (original & 0xFF); // B
                    portraitCount++;
                }
                // 对于边缘区域，创建渐变效果
                else if (maskValue < 0.3f) {
                    int original = originalPixels[index];
                    // A linear fade from alpha 1 at 0.2 down to 0 at 0.3: a mask value of 0.25
                    // gives 1 - 0.05 * 10 = 0.5, which becomes alpha 127 after the int cast
                    // truncates 127.5.
                    float alpha = 1.0f - (maskValue - 0.2f) * 10.0f; // 调整渐变范围

                    // 获取原始像素RGB分量并应用渐变透明度
                    int alphaChannel = (int)(alpha * 255);

                    resultPixels[index] = (alphaChannel << 24) | // Alpha
                            ((original >> 16) & 0xFF) << 16 | // R
                            ((original >> 8) & 0xFF) << 8 | // G
                            (original & 0xFF); // B
                    // Fading pixels are counted as portrait as well, so the logged share includes
                    // the soft border.
                    portraitCount++;
                }
                // 对于高值区域(背景)，完全透明
                else {
                    resultPixels[index] = 0; // 完全透明
                }
            }
        }

        // 记录人像区域比例
        float portraitPercentage = (float) portraitCount / (width * height) * 100;
        Log.d("PortraitMatting", String.format("人像像素: %d/%d (%.2f%%)",
                portraitCount, (width * height), portraitPercentage));

        // 设置像素并返回结果图片
        resultBitmap.setPixels(resultPixels, 0, width, 0, 0, width, height);
        resultBitmap.setHasAlpha(true); // 确保支持透明通道

        Log.d("PortraitMatting", String.format("结果图片尺寸: %dx%d", resultBitmap.getWidth(), resultBitmap.getHeight()));

        // 在副本上绘制一个简单的边框以验证是否可以正确显示
        Bitmap testBitmap = Bitmap.createBitmap(resultBitmap);
        Canvas canvas = new Canvas(testBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10);
        canvas.drawRect(0, 0, width-1, height-1, paint);
        Log.d("PortraitMatting", "已创建带边框的测试图像");

        return resultBitmap;
    }

    // 双线性插值函数，平滑获取mask值
    private float bilinearInterpolation(float[] mask, float x, float y, int maskWidth, int maskHeight) {
        // 确保坐标在有效范围内
        x = Math.max(0, Math.min(maskWidth - 1.001f, x));
        // Clamping to size minus 1.001 keeps x1+1 and y1+1 inside the mask, so the four reads
        // never pass the last column or row; at the right and bottom edges the weight on the last
        // cell is therefore at most 0.999 rather than 1.
        y = Math.max(0, Math.min(maskHeight - 1.001f, y));

        int x1 = (int)x;
        int y1 = (int)y;
        int x2 = x1 + 1;
        int y2 = y1 + 1;

        // 计算小数部分
        float xFrac = x - x1;
        float yFrac = y - y1;

        // 获取四个邻近点的值
        float v11 = mask[y1 * maskWidth + x1];
        float v12 = mask[y1 * maskWidth + x2];
        float v21 = mask[y2 * maskWidth + x1];
        float v22 = mask[y2 * maskWidth + x2];

        // 在x方向上插值
        float v1 = v11 * (1 - xFrac) + v12 * xFrac;
        // Interpolation runs along x on both rows first, then along y. With x=2.25, y=0.5, v11=0,
        // v12=1, v21=0 and v22=1, both v1 and v2 are 0.25 and the result is 0.25.
        float v2 = v21 * (1 - xFrac) + v22 * xFrac;

        // 在y方向上插值
        return v1 * (1 - yFrac) + v2 * yFrac;
    }

    // 边缘平滑函数
    private void smoothEdges(float[][] mask, int radius) {
        // mask[0] is read for the width, so the mask needs at least one row.
        int height = mask.length;
        int width = mask[0].length;

        // 创建用于存储结果的临时数组
        float[][] temp = new float[height][width];

        // 复制原始数据
        for (int y = 0; y < height; y++) {
            // The blur reads neighbours from this unblurred copy, so a pixel blurred earlier in
            // the scan does not affect pixels blurred later.
            System.arraycopy(mask[y], 0, temp[y], 0, width);
        }

        // 只在边缘区域应用高斯模糊
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // 检测是否在边缘区域
                float value = mask[y][x];
                // Only values strictly between 0.2 and 0.4 are blurred. A blurred value can fall
                // to 0.2 or below, or rise to 0.3 or above, so the blur can move a border pixel
                // between the opaque, fading and transparent bands used by applyMaskDirectly.
                if (value > 0.2f && value < 0.4f) {
                    // 在边缘应用模糊
                    float sum = 0;
                    float weightSum = 0;

                    // 应用高斯模糊
                    for (int dy = -radius; dy <= radius; dy++) {
                        for (int dx = -radius; dx <= radius; dx++) {
                            int nx = x + dx;
                            int ny = y + dy;

                            if (nx >= 0 && nx < width && ny >= 0 && ny < height) {
                                // 计算高斯权重 (简化版)
                                float weight = (float) Math.exp(-(dx*dx + dy*dy) / (2.0f * radius * radius));
                                sum += temp[ny][nx] * weight;
                                weightSum += weight;
                            }
                        }
                    }

                    // 更新边缘像素的值
                    if (weightSum > 0) {
                        mask[y][x] = sum / weightSum;
                    }
                }
            }
        }
    }

/**
 * 根据当前背景设置（透明、图片或纯色）创建合成后的位图
 * @param originalImage 人像图片
 * @return 包含最终效果的位图
 */
    private Bitmap createWhiteBackgroundBitmap(Bitmap originalImage) {
        // 使用透明背景
        if (useTransparentBackground) {
            return originalImage;
        }
        
        // 使用选定的背景（图片或颜色）
        if (currentLocalBackgroundUri != null) {
            // 使用本地图片背景
            try {
                Bitmap background = loadBitmapFromUri(currentLocalBackgroundUri);
                return combineWithBackground(originalImage, background);
            } catch (IOException e) {
                e.printStackTrace();
                // 加载背景图片失败，使用纯色背景
            }
        }
        
        // 使用界面当前的背景配置(颜色)
        int backgroundColor = Color.WHITE; // 默认白色
        
        // 从当前界面获取背景颜色
        if (binding != null && binding.imageViewBackground != null) {
            Drawable background = binding.imageViewBackground.getBackground();
            ColorDrawable colorDrawable = (background instanceof ColorDrawable) 
                ? (ColorDrawable) background : null;
                
            if (colorDrawable != null) {
                backgroundColor = colorDrawable.getColor();
                Log.d("PortraitMatting", "使用纯色背景保存图片，颜色: " + backgroundColor);
            }
        }
        
        // 创建最终位图
        int finalWidth = originalImage.getWidth();
        int finalHeight = originalImage.getHeight();
        Bitmap finalBitmap = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBitmap);
        
        // 绘制纯色背景
        canvas.drawColor(backgroundColor);
        
        // 绘制处理后的人像（考虑变换状态）
        if (isPortraitEditMode) {
            canvas.save();
            
            // 应用变换
            canvas.translate(finalWidth/2 + portraitTranslateX, finalHeight/2 + portraitTranslateY);
            canvas.rotate(portraitRotation);
            canvas.scale(portraitScale, portraitScale);
            canvas.translate(-finalWidth/2, -finalHeight/2);
            
            // 绘制人像
            canvas.drawBitmap(originalImage, 0, 0, null);
            
            canvas.restore();
        } else {
            // 不需要变换，直接绘制
            canvas.drawBitmap(originalImage, 0, 0, null);
        }
        
        return finalBitmap;
    }

    /**
     * 将人像图片与背景图片合并
     * @param portraitImage 分割后的人像图片
     * @param background 背景图片
     * @return 合并后的图片
     */
private Bitmap combineWithBackground(Bitmap portraitImage, Bitmap background) {
    // 创建结果位图，尺寸与原始图片相同
    int width = portraitImage.getWidth();
    int height = portraitImage.getHeight();
    
    Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    
    // 调整背景图片尺寸以匹配结果
    // 注意：这里没有使用inSampleSize，因为这是在已解码的位图上操作
    // 我们直接调整到输出尺寸，而不是仅降低采样率
    Bitmap scaledBackground = Bitmap.createScaledBitmap(background, width, height, true);
    
    Canvas canvas = new Canvas(resultBitmap);
    
    // 绘制背景图片
    canvas.drawBitmap(scaledBackground, 0, 0, null);
    
    // 应用用户的变换
    if (isPortraitEditMode) {
        canvas.save();
        
        // 应用变换
        canvas.translate(width/2 + portraitTranslateX, height/2 + portraitTranslateY);
        canvas.rotate(portraitRotation);
        canvas.scale(portraitScale, portraitScale);
        canvas.translate(-width/2, -height/2);
        
        canvas.drawBitmap(portraitImage, 0, 0, null);
        canvas.restore();
    } else {
        // 无变换，直接绘制
        canvas.drawBitmap(portraitImage, 0, 0, null);
    }
    
    // 清理资源
    scaledBackground.recycle();
    
    return resultBitmap;
}

    /**
     * Replaces backgroundList with a new list on each call, and the adapter built here holds that
     * list, which is the one updateBackgroundSelection walks. The first entry opens the gallery,
     * the second selects the checkerboard and the others are fixed colours.
     */
    private void setupBackgroundSelector() {
        // 重新初始化背景列表
        backgroundList = new ArrayList<>();

        // 添加预设背景
        backgroundList.add(BackgroundItem.createGallery());
        backgroundList.add(BackgroundItem.createTransparent());
        backgroundList.add(BackgroundItem.createColor(Color.WHITE, "白色"));
        backgroundList.add(BackgroundItem.createColor(Color.BLACK, "黑色"));
        backgroundList.add(BackgroundItem.createColor(Color.rgb(67, 142, 219), "蓝色"));
        backgroundList.add(BackgroundItem.createColor(Color.rgb(220, 0, 0), "红色"));
        backgroundList.add(BackgroundItem.createColor(Color.rgb(248, 200, 200), "粉色"));
        backgroundList.add(BackgroundItem.createColor(Color.rgb(255, 179, 102), "橙色"));
        backgroundList.add(BackgroundItem.createColor(Color.rgb(139, 90, 43), "咖啡色"));

        // 设置RecyclerView
        LinearLayoutManager layoutManager = new LinearLayoutManager(
                getContext(), LinearLayoutManager.HORIZONTAL, false);
        binding.recyclerViewBackgrounds.setLayoutManager(layoutManager);

        // 创建适配器并设置点击监听
        backgroundAdapter = new BackgroundAdapter(backgroundList,
                new BackgroundAdapter.OnBackgroundClickListener() {
                    @Override
                    public void onBackgroundClick(BackgroundItem background) {
                        // 处理背景选择
                        handleBackgroundSelection(background);
                    }
                });

        // 设置适配器
        binding.recyclerViewBackgrounds.setAdapter(backgroundAdapter);

        Log.d("PortraitMatting", "背景选择器已设置，背景数量: " + backgroundList.size());
    }

    // 处理背景选择
    private void handleBackgroundSelection(BackgroundItem background) {
        // Each kind of item sets the view and the two mode fields differently: transparent clears
        // the URI and lets setupTransparentBackground set the flag; a colour clears the URI and
        // the flag; the gallery only launches the picker, whose callback changes state later; a
        // local item sets the URI and decodes the image synchronously here. In each case the
        // clicked item is marked selected and the picker is hidden, including the gallery item
        // before any image has been chosen.
        try {
            if (background.isTransparent()) {
                // 透明背景 - 设置棋盘格背景图案
                setupTransparentBackground();
                currentLocalBackgroundUri = null;
                Log.d("PortraitMatting", "已应用透明背景");
            } else if (background.isColor()) {
                // 纯色背景
                binding.imageViewBackground.setImageDrawable(null);
                // The colour is stored as the view's background rather than its image;
                // captureCurrentView reads it back from there when composing the saved picture.
                binding.imageViewBackground.setBackgroundColor(background.getColor());
                useTransparentBackground = false;
                currentLocalBackgroundUri = null;
                enablePortraitEditMode();
                Log.d("PortraitMatting", "已应用纯色背景: " + background.getColor());
            } else if (background.isGallery()) {
                // 从相册选择图片
                openGalleryForBackground();
                Log.d("PortraitMatting", "正在打开相册选择背景");
            } else if (background.isLocal()) {
                // 使用本地存储的背景图
                currentLocalBackgroundUri = background.getUri();
                // Decoding runs here on the UI thread; an IOException lands in the catch below,
                // which toasts and leaves the picker open because the hide step is skipped.
                Bitmap backgroundBitmap = loadBitmapFromUri(background.getUri());
                applyBackground(backgroundBitmap);
                useTransparentBackground = false;
                enablePortraitEditMode();
                Log.d("PortraitMatting", "已应用本地图片背景: " + background.getUri());
            }

            // 更新背景选择状态
            updateBackgroundSelection(background);
            // 选择背景后自动隐藏选择器
            binding.recyclerViewBackgrounds.setVisibility(View.GONE);
            Log.d("PortraitMatting", "已选择背景，自动隐藏选择器");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(requireContext(),
                    getString(R.string.background_apply_failed, e.getMessage()),
                    Toast.LENGTH_SHORT).show();
            Log.e("PortraitMatting", "背景应用失败: " + e.getMessage());
        }
    }

    /**
     * 保存人像变换状态
     */
    private void saveTransformationState() {
        // getPreferences uses a file belonging to the host activity, so the values are shared by
        // every instance of this fragment in that activity and outlive this screen; apply() writes
        // them to disk in the background.
        SharedPreferences prefs = requireActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("portrait_scale", portraitScale);
        editor.putFloat("portrait_rotation", portraitRotation);
        editor.putFloat("portrait_translate_x", portraitTranslateX);
        editor.putFloat("portrait_translate_y", portraitTranslateY);
        editor.putBoolean("has_transform_state", true);
        editor.apply();
        savedTransformState = true;
        Log.d("PortraitMatting", String.format("保存变换状态: scale=%.1f, rotation=%.1f, translateX=%.1f, translateY=%.1f", 
            portraitScale, portraitRotation, portraitTranslateX, portraitTranslateY));
    }
/**
 * 恢复人像变换状态
 * 管理应用程序的状态恢复，确保用户体验的连续性
 */
private void restoreTransformationState() {
  // 获取偏好设置存储实例
  SharedPreferences prefs = requireActivity().getPreferences(Context.MODE_PRIVATE);
  
  // 恢复缩放比例，默认为1.0f（原始大小）
  portraitScale = prefs.getFloat("portrait_scale", 1.0f);
  
  // 恢复旋转角度，默认为0度（不旋转）
  portraitRotation = prefs.getFloat("portrait_rotation", 0.0f);
  
  // 恢复X轴平移量，默认为0（居中）
  portraitTranslateX = prefs.getFloat("portrait_translate_x", 0.0f);
  
  // 恢复Y轴平移量，默认为0（居中）
  portraitTranslateY = prefs.getFloat("portrait_translate_y", 0.0f);
  
  // 恢复变换状态标志，用于确定是否应用以前保存的变换
  savedTransformState = prefs.getBoolean("has_transform_state", false);

  // 记录恢复的变换状态，便于调试
  Log.d("PortraitMatting", String.format("恢复变换状态: scale=%.1f, rotation=%.1f, translateX=%.1f, translateY=%.1f", 
      portraitScale, portraitRotation, portraitTranslateX, portraitTranslateY));
    }

/**
 * 初始化所有视图组件
 * 这是PortraitMattingFragment的核心初始化方法，负责：
 * 1. 设置视图绑定和初始UI状态
 * 2. 初始化MediaPipe模型
 * 3. 设置各种按钮和交互事件
 * 4. 处理传入的图片URI
 */
private void initViews() {
    // 使用ViewBinding代替findViewById，提高代码类型安全性
    binding = FragmentPortraitMattingBinding.bind(requireView());
    // bind() wraps the root view created in onCreateView, so the binding object is replaced while
    // the widgets stay the same.
    Log.d("PortraitMatting", "Fragment视图创建完成");
    
    // 初始化基本视图状态
    binding.imageViewResult.setVisibility(View.VISIBLE);  // 确保结果视图可见
    binding.layoutControls.setVisibility(View.GONE);      // 初始隐藏控制面板
    binding.progressBar.setVisibility(View.GONE);         // 初始隐藏进度条
    binding.progressBarBackground.setVisibility(View.GONE);
    
    // 初始化线程池，用于后台处理
    executorService = Executors.newSingleThreadExecutor();

    // 初始化MediaPipe分割模型
    initializeMediaPipe();

    // 设置返回按钮点击事件
    binding.btnBack.setOnClickListener(v -> {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    });

    // 从Bundle中获取图片URI
    String imageUriString = null;

    // 首先尝试从标准方式获取
    if (getArguments() != null) {
        // The source image arrives as a string under "imageUri"; without it the screen stays with
        // the controls hidden and nothing is processed, but the user is not sent back.
        imageUriString = getArguments().getString("imageUri");
    }

    // 如果获取到了URI
    if (imageUriString != null) {
        // loadImage starts here, before the background selector and the gesture handler exist. Its
        // decode blocks this call, while the segmentation result is posted to the UI thread and so
        // runs only after onViewCreated has finished setting those up.
        imageUri = Uri.parse(imageUriString);
        Log.d("PortraitMatting", "获取到图片URI: " + imageUriString);
        loadImage(); // 加载并处理图片
    } else {
        // 没有获取到URI，不返回页面，但记录错误日志
        Log.e("PortraitMatting", "没有获取到图片URI");
    }

    // 初始化背景选择器
    setupBackgroundSelector();
    // 设置背景选择按钮的点击事件
    binding.btnChangeBackground.setOnClickListener(v -> {
        // 显示背景选择器
        binding.recyclerViewBackgrounds.setVisibility(View.VISIBLE);
        Log.d("PortraitMatting", "点击了更换背景按钮，显示背景选择器");
    });

    // 设置保存按钮的点击事件
    binding.btnSave.setOnClickListener(v -> checkPermissionAndSaveImage());

    // 初始确保背景选择面板和控制面板都是隐藏的
    binding.layoutControls.setVisibility(View.GONE);
    binding.recyclerViewBackgrounds.setVisibility(View.GONE);

    // 添加调试日志，监控ImageView的布局
    layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                  int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // 检查fragment和binding是否仍然有效
            if (binding != null && isAdded()) {
                Log.d("PortraitMatting", "ImageViewResult布局: 宽度=" + 
                    binding.imageViewResult.getWidth() + ", 高度=" + 
                    binding.imageViewResult.getHeight() + ", 可见性=" + 
                    (binding.imageViewResult.getVisibility() == View.VISIBLE ? "可见" : "不可见"));
            }
        }
    };
    binding.imageViewResult.addOnLayoutChangeListener(layoutChangeListener);
}
/**
 * 初始化权限处理和结果监听
 * 主要功能：
 * 1. 注册背景图选择结果监听
 * 2. 处理背景图加载和应用
 * 3. 管理UI状态转换
 * 4. 异常处理和用户反馈
 */
private void initPermissionHandling() {
    // 为Fragment结果设置监听器，用于接收背景图选择结果
    getParentFragmentManager().setFragmentResultListener(
            "backgroundSelection",                  // 结果标识符
            this,                                   // 当前Fragment
            (requestKey, bundle) -> {               // 结果回调
                // Listens on the parent FragmentManager under the "backgroundSelection" key, tied
                // to this fragment's lifecycle, so a result is delivered only while the fragment
                // is at least started. A bundle is applied only when it carries
                // isBackgroundSelection true and a backgroundUri string.
                if (bundle.getBoolean("isBackgroundSelection", false)) {  // 验证结果类型
                    String uriString = bundle.getString("backgroundUri");  // 获取图片URI
                    if (uriString != null) {         // 验证URI有效性
                        try {
                            // 1. 保存背景URI
                            currentLocalBackgroundUri = Uri.parse(uriString);
                            
                            // 2. 加载并应用背景
                            Bitmap backgroundBitmap = loadBitmapFromUri(currentLocalBackgroundUri);
                            // These are the same steps as the local-image branch of
                            // handleBackgroundSelection, except that the selection in the list is
                            // not updated.
                            applyBackground(backgroundBitmap);
                            
                            // 3. 更新UI状态
                            useTransparentBackground = false;     // 关闭透明背景模式
                            enablePortraitEditMode();            // 启用人像编辑
                            binding.recyclerViewBackgrounds.setVisibility(View.GONE);  // 隐藏背景选择器
                            
                        } catch (IOException e) {
                            e.printStackTrace();
                            // 处理加载失败情况
                            Toast.makeText(requireContext(),
                                    getString(R.string.background_load_failed, e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
    }


    // 恢复之前保存的人像变换状态
    private void checkAndRestorePreviousResult() {
        // 如果有已保存的变换状态，重新应用变换
        if (savedTransformState) {
            // Runs at the end of onViewCreated, after initPortraitGestures, so the handler exists
            // when the stored transform is pushed into it.
            if (portraitTouchHandler != null) {
                portraitTouchHandler.setTransformation(
                        portraitScale, portraitRotation, portraitTranslateX, portraitTranslateY);
            }
        }
    }
    // 在人像变换处理器回调中调用，记录当前变换状态
    private void updateTransformationStateDisplay() {
        if (isAdded() && binding != null) {
            Log.d("PortraitMatting", String.format("变换状态: 缩放=%.2f, 旋转=%.2f°, 平移=(%.1f,%.1f)",
                    portraitScale, portraitRotation, portraitTranslateX, portraitTranslateY));
        }
    }

    /**
     * 设置透明背景 - 创建棋盘格图案作为背景
     */
    private void setupTransparentBackground() {
        // 获取ImageView的尺寸
        int width = binding.imageViewBackground.getWidth();
        int height = binding.imageViewBackground.getHeight();

        // 如果尺寸为0，设置默认尺寸
        if (width <= 0) width = 1080;
        // A view that has not been laid out yet reports a size of 0; the 1080x1920 fallback still
        // lets the pattern be built.
        if (height <= 0) height = 1920;

        // 创建一个透明背景位图
        Bitmap backgroundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(backgroundBitmap);

        // 绘制淡灰色背景
        canvas.drawColor(Color.parseColor("#F5F5F5"));

        // 创建棋盘格效果
        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#E0E0E0")); // 只使用一种棋盘格颜色

        // This draws the same 16-pixel pattern that captureCurrentView paints into the saved
        // image, but here it is drawn at view size, while there it is drawn at output size.
        int blockSize = 16; // 棋盘格大小

        for (int y = 0; y < height; y += blockSize * 2) {
            for (int x = 0; x < width; x += blockSize * 2) {
                // 绘制左上方块
                canvas.drawRect(x, y, x + blockSize, y + blockSize, paint);
                // 绘制右下方块
                if (x + blockSize < width && y + blockSize < height) {
                    canvas.drawRect(x + blockSize, y + blockSize,
                            x + blockSize * 2, y + blockSize * 2, paint);
                }
            }
        }

        // 将背景设置到ImageView
        binding.imageViewBackground.setImageBitmap(backgroundBitmap);

        // 设置透明背景标志
        useTransparentBackground = true;

        // The flag set just above makes every path that shows the checkerboard, the processImage
        // result and the transparent list item alike, also switch the saved output to the
        // checkerboard.
        Log.d("PortraitMatting", "已设置透明背景棋盘格图案, 尺寸=" + width + "x" + height);
    }
}
