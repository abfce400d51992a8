/*
 * Shows one photo passed in as a URI string argument, lets the user pick one of three processing
 * modes, sends the photo to a server through PhotoProcessor and shows the returned image beside
 * the original with a draggable divider, which the user can then save to the shared Pictures
 * collection. onCreate reads the URI, and onViewCreated decodes a downsampled originalBitmap and
 * wires the chips and buttons. The Restore click runs a login lookup on the single-thread
 * executor, and the chosen mode's method then starts the request on the main thread and observes
 * its result. The fields originalBitmap, processedBitmap, selectedOptions, dividerPosition and
 * binding are shared between the main thread and the executor, and binding is set to null once the
 * view is gone. The local colorize and blur routines and the size-capping helper run on the same
 * executor and hand results back through updateProcessedImage.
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
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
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

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.data.model.PhotoResponse;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.databinding.FragmentPhotoRestoreBinding;
import com.google.android.material.chip.Chip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns both bitmaps for its lifetime: onDestroyView recycles them, and onDestroy shuts down the
 * executor that the background steps use.
 */
public class PhotoRestoreFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; code that runs later on another thread
     * checks it against null to learn that the view is already gone.
     */
    private FragmentPhotoRestoreBinding binding;

    /**
     * The decoded, downsampled input photo. It fills the single image view before processing and
     * the left side of the compare view after.
     */
    private Bitmap originalBitmap;
    /**
     * Starts as a mutable copy of originalBitmap, whose width and height are sent with the
     * request, and is then replaced by the decoded server result or by a local result.
     */
    private Bitmap processedBitmap;
    /**
     * Becomes true once showResultView has switched the screen to the compare view.
     */
    private boolean isRestored = false; // Flag to track if processing is done
    /**
     * Makes the recycling in onDestroyView happen at most once for this fragment instance.
     */
    private boolean isBitmapRecycled = false;
    /**
     * Single thread, so the login lookup, the local processing tasks and the saves all run one at
     * a time in the order they were submitted.
     */
    private ExecutorService executorService;
    private static final String TAG = "PhotoRestoreFragment";

    /**
     * Holds at most one of "sharpen", "colorize" or "denoise", because each chip listener clears
     * the set before adding its own name. It is empty when the user unchecks the current chip.
     */
    private Set<String> selectedOptions = new HashSet<>();
    /**
     * Registered on the activity, not on the fragment, so onDestroyView must unregister it from
     * the activity as well.
     */
    private BroadcastReceiver screenshotReceiver;
    /**
     * Parsed from the "imageUri" argument. It is opened twice while loading and is passed as-is to
     * every processing request.
     */
    private Uri selectedImageUri;

    /**
     * Fraction of the compare container's width, where 0.5 is the centre. Dragging keeps it
     * between 0.05 and 0.95.
     */
    private float dividerPosition = 0.5f;  // 分隔条位置比例
    /**
     * Holds the x position of the previous touch event, relative to the container, so that each
     * move is applied as a delta rather than as an absolute position.
     */
    private float lastX;  // 记录上一次触摸的X坐标
    /**
     * These two fields are filled after layout by a posted runnable, because both values are still
     * zero before the first layout pass.
     */
    private int mImageViewTop;  // ImageView顶部位置
    private int mImageViewHeight;  // ImageView高度

    /**
     * The executor is created here rather than with the view, so it outlives a view being
     * recreated. With no arguments or no "imageUri" key, selectedImageUri stays null and no photo
     * is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executorService = Executors.newSingleThreadExecutor();

        // 获取传递的参数
        if (getArguments() != null) {
            String imageUriString = getArguments().getString("imageUri");
            if (imageUriString != null) {
                selectedImageUri = Uri.parse(imageUriString);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentPhotoRestoreBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Marks the activity window FLAG_SECURE so its content is kept out of screenshots and
     * recordings, and onDestroyView clears the flag again. It then registers a screenshot
     * broadcast receiver, wires the chips and buttons, and decodes the photo.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 防止截屏
        requireActivity().getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );

        // 注册截屏广播接收器
        screenshotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only shows a toast; the capture itself is blocked by FLAG_SECURE, not by this
                // receiver.
                if (intent.getAction().equals("android.intent.action.SCREENSHOT")) {
                    Toast.makeText(requireContext(), getString(R.string.screenshot_not_allowed), Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Listens for the single action string that the receiver checks.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREENSHOT");
        // From API 33 (TIRAMISU) this overload takes an export flag; RECEIVER_EXPORTED lets
        // broadcasts from other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(screenshotReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            // Older versions only offer the two-argument form.
            requireActivity().registerReceiver(screenshotReceiver, filter);
        }

        // Back button
        binding.btnBack.setOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        // 重置选项
        selectedOptions.clear();

        // 设置三个chip的选中状态变化监听器
        binding.chipSharpen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Makes the three chips act as a single choice. Setting another chip to unchecked
            // fires that chip's own listener with isChecked false, which removes its name from the
            // set and greys it out before this listener clears the set and adds "sharpen".
            Chip chip = (Chip) buttonView;
            if (isChecked) {
                // 取消其他chip的选中状态
                if (binding.chipColorize.isChecked()) {
                    binding.chipColorize.setChecked(false);
                }
                if (binding.chipDenoise.isChecked()) {
                    binding.chipDenoise.setChecked(false);
                }

                // 选中时：增加背景色和边框
                selectedOptions.clear(); // 清除其他选项，只保留当前选中的
                selectedOptions.add("sharpen");

                // 设置选中状态 - 添加背景色和边框
                chip.setChipBackgroundColorResource(R.color.selected_item); // 浅紫色背景
                chip.setChipStrokeColorResource(R.color.selected_stroke); // 深紫色边框
                chip.setTextColor(getResources().getColor(R.color.primary)); // 深紫色文字
            } else {
                // Runs when the user unchecks this chip directly, and also when another chip
                // unchecks it. In the first case the set becomes empty, and Restore then asks the
                // user to pick an option.
                selectedOptions.remove("sharpen");

                // 未选中时：使用透明背景和灰色边框
                chip.setChipBackgroundColorResource(R.color.transparent);
                chip.setChipStrokeColorResource(R.color.gray);
                chip.setTextColor(getResources().getColor(R.color.gray));
            }

            Log.d("PhotoRestore", "当前选中的选项: " + selectedOptions);
        });

        // Same single-choice logic as the sharpen listener, for "colorize".
        binding.chipColorize.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Chip chip = (Chip) buttonView;
            if (isChecked) {
                // 取消其他chip的选中状态
                if (binding.chipSharpen.isChecked()) {
                    binding.chipSharpen.setChecked(false);
                }
                if (binding.chipDenoise.isChecked()) {
                    binding.chipDenoise.setChecked(false);
                }

                // 选中时：增加背景色和边框
                selectedOptions.clear(); // 清除其他选项，只保留当前选中的
                selectedOptions.add("colorize");

                // 设置选中状态 - 添加背景色和边框
                chip.setChipBackgroundColorResource(R.color.selected_item); // 浅紫色背景
                chip.setChipStrokeColorResource(R.color.selected_stroke); // 深紫色边框
                chip.setTextColor(getResources().getColor(R.color.primary)); // 深紫色文字
            } else {
                selectedOptions.remove("colorize");

                // 未选中时：使用透明背景和灰色边框
                chip.setChipBackgroundColorResource(R.color.transparent);
                chip.setChipStrokeColorResource(R.color.gray);
                chip.setTextColor(getResources().getColor(R.color.gray));
            }

            Log.d("PhotoRestore", "当前选中的选项: " + selectedOptions);
        });

        // Same single-choice logic as the sharpen listener, for "denoise".
        binding.chipDenoise.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Chip chip = (Chip) buttonView;
            if (isChecked) {
                // 取消其他chip的选中状态
                if (binding.chipSharpen.isChecked()) {
                    binding.chipSharpen.setChecked(false);
                }
                if (binding.chipColorize.isChecked()) {
                    binding.chipColorize.setChecked(false);
                }

                // 选中时：增加背景色和边框
                selectedOptions.clear(); // 清除其他选项，只保留当前选中的
                selectedOptions.add("denoise");

                // 设置选中状态 - 添加背景色和边框
                chip.setChipBackgroundColorResource(R.color.selected_item); // 浅紫色背景
                chip.setChipStrokeColorResource(R.color.selected_stroke); // 深紫色边框
                chip.setTextColor(getResources().getColor(R.color.primary)); // 深紫色文字
            } else {
                selectedOptions.remove("denoise");

                // 未选中时：使用透明背景和灰色边框
                chip.setChipBackgroundColorResource(R.color.transparent);
                chip.setChipStrokeColorResource(R.color.gray);
                chip.setTextColor(getResources().getColor(R.color.gray));
            }

            Log.d("PhotoRestore", "当前选中的选项: " + selectedOptions);
        });

        // 设置默认选中状态 - 变清晰
        binding.chipSharpen.setChecked(true);
        // setChecked only fires the listener when the state actually changes, so the name is added
        // here as well for the case where the chip was already checked. Adding a name that is
        // already in the HashSet changes nothing.
        selectedOptions.add("sharpen");

        // 取消其他chip的选中状态
        binding.chipColorize.setChecked(false);
        // Unchecking a chip that is already unchecked fires no listener, so these calls only
        // matter when the layout starts with that chip checked.
        binding.chipDenoise.setChecked(false);

        // 使用传递的URI加载图片
        if (selectedImageUri != null) {
            try {
                // 首先获取图片信息
                BitmapFactory.Options options = new BitmapFactory.Options();
                // This first pass reads only the image dimensions into options and allocates no
                // pixels; decodeStream returns null here by design.
                options.inJustDecodeBounds = true;
                // Each pass needs its own stream, because the bounds pass has already consumed the
                // first one.
                InputStream input = requireContext().getContentResolver().openInputStream(selectedImageUri);
                BitmapFactory.decodeStream(input, null, options);
                input.close();

                // 计算采样率
                int sampleSize = 1;
                int width = options.outWidth;
                int height = options.outHeight;

                // Doubles the sample size while both halved sides, divided by it, stay at 1024 or
                // more. For 4000x3000 the halves are 2000x1500: with sample 1 both are at least
                // 1024, so the sample becomes 2; with sample 2, 1000 is below 1024, so the loop
                // stops and the image decodes at 2000x1500. For 3000x1200 the half height of 600
                // keeps the sample at 1, so the full 3000x1200 is decoded.
                if (width > 1024 || height > 1024) {
                    final int halfWidth = width / 2;
                    final int halfHeight = height / 2;
                    while ((halfWidth / sampleSize) >= 1024 && (halfHeight / sampleSize) >= 1024) {
                        sampleSize *= 2;
                    }
                }

                Log.d("PhotoRestore", "原始图片尺寸: " + width + "x" + height + ", 采样率: " + sampleSize);

                // 使用计算出的采样率加载图片
                options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                // ARGB_8888 uses 4 bytes per pixel, so 2000x1500 takes 12,000,000 bytes, which the
                // log below reports as 11MB because of integer division.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                input = requireContext().getContentResolver().openInputStream(selectedImageUri);
                // decodeStream returns null when the content is not a decodable image. The
                // IOException below then sends that case down the same toast-and-leave path as a
                // read error.
                originalBitmap = BitmapFactory.decodeStream(input, null, options);
                input.close();

                if (originalBitmap != null) {
                    Log.d("PhotoRestore", "加载后图片尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight() +
                        ", 内存占用: " + (originalBitmap.getByteCount() / 1024 / 1024) + "MB");
                    binding.imageViewPhoto.setImageBitmap(originalBitmap);

                    // 在图片加载后获取ImageView的位置信息
                    binding.imageViewPhoto.post(() -> {
                        // Runs in a posted runnable, after the view has been laid out, so getTop
                        // and getHeight return real values.
                        mImageViewTop = binding.imageViewPhoto.getTop();
                        mImageViewHeight = binding.imageViewPhoto.getHeight();
                        Log.d("PhotoRestore", "初始ImageView位置: top=" + mImageViewTop + ", height=" + mImageViewHeight);
                    });
                } else {
                    throw new IOException("无法解码图片");
                }
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. The
                // screen is left because there is no bitmap to work on.
                e.printStackTrace();
                Toast.makeText(requireContext(), getString(R.string.image_too_large_to_load), Toast.LENGTH_SHORT).show();
                Navigation.findNavController(view).navigateUp();
            } catch (IOException e) {
                e.printStackTrace();
                // The error's message is inserted into the image_load_failed string.
                Toast.makeText(requireContext(), getString(R.string.image_load_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
                Navigation.findNavController(view).navigateUp();
            }
        }

        // Restore button click
        binding.btnRestore.setOnClickListener(v -> {
            // 先检查Bitmap是否可用
            if (originalBitmap == null || originalBitmap.isRecycled()) {
                // Covers three cases: no URI was passed, decoding failed, or the view was
                // destroyed and the bitmap recycled.
                Toast.makeText(requireContext(), getString(R.string.please_select_photo_first), Toast.LENGTH_SHORT).show();
                return;
            }

            // 检查是否至少选择了一个选项
            if (selectedOptions.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.please_select_restore_option), Toast.LENGTH_SHORT).show();
                return;
            }

            // 显示进度条和背景
            binding.progressBar.setVisibility(View.VISIBLE);
            // The loading UI stays visible until hideLoadingUI runs, whether after a result, an
            // error or a missing login.
            binding.progressBarBackground.setVisibility(View.VISIBLE);
            binding.processingText.setVisibility(View.VISIBLE);
            // Disabling the button prevents a second submission while one is running;
            // hideLoadingUI enables it again.
            binding.btnRestore.setEnabled(false);

            // 开始处理
            executorService.execute(() -> {
                // If the fragment has been detached, requireContext or requireActivity throws
                // IllegalStateException. That exception lands in the catch below, and
                // handleProcessingError then finds no activity and returns.
                try {
                    // 检查用户是否已登录
                    AppDatabase db = AppDatabase.getInstance(requireContext());
                    // The user lookup runs on the executor thread, off the main thread.
                    User currentUser = db.userDao().getCurrentUser();
                    if (currentUser == null) {
                        // The toast and the view changes have to run on the main thread.
                        requireActivity().runOnUiThread(() -> {
                            // The view is gone if the user left while this ran.
                            if (binding == null) {
                                return;
                            }
                            Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                            hideLoadingUI();
                        });
                        // Without a logged-in user, no copy is made and no request is sent.
                        return;
                    }
                    
                    // 处理选中的选项
                    processSelectedOption(currentUser);
                } catch (Exception e) {
                    // Catches anything thrown before the request is handed to the main thread.
                    // Failures inside the observer happen later on another thread and never reach
                    // this catch.
                    handleProcessingError(e);
                }
            });
        });

        // 设置保存按钮点击事件
        binding.btnSave.setOnClickListener(v -> {
            // processedBitmap stays null until a processing step has produced it, so Save does
            // nothing before that.
            if (processedBitmap != null) {
                // A copy, since leaving the screen recycles processedBitmap while the save may run.
                saveRestoredImage(processedBitmap.copy(processedBitmap.getConfig(), false));
            }
        });
    }

    // 处理选中的选项
    private void processSelectedOption(User currentUser) {
        // Runs on the executor thread. The mutable copy made below sets the width and height that
        // the request sends. With one name in the set, iterator().next() returns it; a name that
        // matches no case leads to nothing further being done.
        try {
            processedBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);

            // 获取选中的选项（单选模式下只有一个选中项）
            String selectedOption = selectedOptions.iterator().next();
            
            Log.d("PhotoRestore", "开始处理选项: " + selectedOption);

            // Each case validates its input and then starts the request on the main thread, with a
            // mode string of its own.
            switch (selectedOption) {
                case "sharpen":
                    processSharpening(currentUser);
                    break;

                case "colorize":
                    processColorizing(currentUser);
                    break;

                case "denoise":
                    processDenoising(currentUser);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            handleProcessingError(e);
        }
    }

    // 处理图片变清晰
    private void processSharpening(User currentUser) {
        // Runs on the executor thread. It checks the URI and parses the user id before touching
        // the UI: for example "42" parses to 42, while "abc" throws NumberFormatException, which
        // is wrapped and reported through handleProcessingError.
        try {
            if (selectedImageUri == null) {
                throw new IllegalStateException("原始图像Uri为空");
            }
            
            // 获取用户ID
            String userIdStr = currentUser.getUserId();
            int userId;
            try {
                userId = Integer.parseInt(userIdStr);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("用户ID无效", e);
            }
            
            // getViewLifecycleOwner throws once the view is destroyed, so binding is checked
            // first. The request and its observer are set up on the main thread.
            requireActivity().runOnUiThread(() -> {
                // The view is gone if the user left before this step.
                if (binding == null) {
                    return;
                }
                Log.d("PhotoRestore", "开始API图像变清晰请求，用户ID: " + userId + ", selectedImageUri: " + selectedImageUri);
                
                // 使用PhotoProcessor发送处理请求
                PhotoProcessor photoProcessor = new PhotoProcessor(requireContext());
                // The server is asked for mode "scale", along with the size of processedBitmap,
                // which at this point is the copy of originalBitmap.
                photoProcessor.processPhoto(
                    requireContext(),
                    selectedImageUri,
                    userId,
                    processedBitmap.getWidth(),
                    processedBitmap.getHeight(),
                    "scale"
                ).observe(getViewLifecycleOwner(), resource -> {
                    // Loading updates are ignored, since the progress UI has been visible since
                    // the click.
                    if (resource.isLoading()) {
                        // 进度已经显示
                        return;
                    }
                    
                    // Three outcomes are handled: success with data, success with no response or
                    // no data, and any other state, which carries resource.message.
                    if (resource.isSuccess()) {
                        PhotoResponse response = resource.data;
                        if (response != null && response.getData() != null) {
                            String base64Data = response.getData().getFile();
                            // Logs the payload length and, only when it is longer than 20
                            // characters, its first 20 characters; otherwise it logs "空".
                            Log.d("PhotoRestore", "收到服务器返回的Base64数据: " + (base64Data != null ? "长度=" + base64Data.length() : "null") + 
                                  ", 前缀=" + (base64Data != null && base64Data.length() > 20 ? 
                                  base64Data.substring(0, Math.min(20, base64Data.length())) + "..." : "空"));
                            
                            // 检查Base64格式是否正确
                            if (base64Data != null) {
                                // These checks are only logged. The actual removal of a data
                                // header happens in base64ToBitmap.
                                boolean hasImagePrefix = base64Data.contains("data:image");
                                boolean hasBase64Prefix = base64Data.contains(";base64,");
                                Log.d("PhotoRestore", "Base64数据特征: 包含图片前缀=" + hasImagePrefix + ", 包含base64标识=" + hasBase64Prefix);
                            }
                            
                            // 转换Base64为Bitmap
                            Bitmap resultBitmap = base64ToBitmap(base64Data);
                            // The decoded result is capped at 1024 pixels on its longer side by
                            // ensureSafeBitmapSize, and then becomes processedBitmap for the
                            // compare view and for Save.
                            if (resultBitmap != null) {
                                // 展示结果
                                processedBitmap = ensureSafeBitmapSize(resultBitmap);
                                // Called on the main thread, where runOnUiThread inside
                                // showResultView runs its block at once.
                                showResultView();
                                Log.d("PhotoRestore", "图像变清晰API处理成功");
                            } else {
                                // showProcessingError hides the loading UI and puts this text into
                                // the error_image_processing_error string.
                                showProcessingError("图像变清晰API返回的Base64数据无法解码");
                            }
                        } else {
                            showProcessingError("返回数据格式错误");
                        }
                    } else {
                        showProcessingError("图像变清晰API返回错误: " + resource.message);
                    }
                });
            });
        } catch (Exception e) {
            handleProcessingError(e);
        }
    }
    
    // 图片上色功能
    private void processColorizing(User currentUser) {
        // Follows the same flow as processSharpening, with mode "colorize" and less logging.
        try {
            if (selectedImageUri == null) {
                throw new IllegalStateException("原始图像Uri为空");
            }
            
            // 获取用户ID
            String userIdStr = currentUser.getUserId();
            int userId;
            try {
                userId = Integer.parseInt(userIdStr);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("用户ID无效", e);
            }
            
            // Checks binding first for the same reason as in processSharpening:
            // getViewLifecycleOwner would throw after the view is destroyed.
            requireActivity().runOnUiThread(() -> {
                // The view is gone if the user left before this step.
                if (binding == null) {
                    return;
                }
                Log.d("PhotoRestore", "开始API图像上色请求，用户ID: " + userId);
                
                // 使用PhotoProcessor发送处理请求
                PhotoProcessor photoProcessor = new PhotoProcessor(requireContext());
                // Sends the size of processedBitmap, which here is still the copy of
                // originalBitmap.
                photoProcessor.processPhoto(
                    requireContext(),
                    selectedImageUri,
                    userId,
                    processedBitmap.getWidth(),
                    processedBitmap.getHeight(),
                    "colorize"
                ).observe(getViewLifecycleOwner(), resource -> {
                    if (resource.isLoading()) {
                        // 进度已经显示
                        return;
                    }
                    
                    if (resource.isSuccess()) {
                        PhotoResponse response = resource.data;
                        if (response != null && response.getData() != null) {
                            String base64Data = response.getData().getFile();
                            
                            // 转换Base64为Bitmap
                            Bitmap resultBitmap = base64ToBitmap(base64Data);
                            if (resultBitmap != null) {
                                // 展示结果
                                processedBitmap = ensureSafeBitmapSize(resultBitmap);
                                showResultView();
                                Log.d("PhotoRestore", "图像上色API处理成功");
                            } else {
                                showProcessingError("图像上色API返回的Base64数据无法解码");
                            }
                        } else {
                            showProcessingError("返回数据格式错误");
                        }
                    } else {
                        showProcessingError("图像上色API返回错误: " + resource.message);
                    }
                });
            });
        } catch (Exception e) {
            handleProcessingError(e);
        }
    }
    
    // 图片去污功能
    private void processDenoising(User currentUser) {
        // Follows the same flow as processSharpening, with mode "denoise".
        try {
            if (selectedImageUri == null) {
                throw new IllegalStateException("原始图像Uri为空");
            }
            
            // 获取用户ID
            String userIdStr = currentUser.getUserId();
            int userId;
            try {
                userId = Integer.parseInt(userIdStr);
            } catch (NumberFormatException e) {
                throw new IllegalStateException("用户ID无效", e);
            }
            
            // Checks binding first because getViewLifecycleOwner fails once the view is gone.
            requireActivity().runOnUiThread(() -> {
                // The view is gone if the user left before this step.
                if (binding == null) {
                    return;
                }
                Log.d("PhotoRestore", "开始API图像去污请求，用户ID: " + userId);
                
                // 使用PhotoProcessor发送处理请求
                PhotoProcessor photoProcessor = new PhotoProcessor(requireContext());
                photoProcessor.processPhoto(
                    requireContext(),
                    selectedImageUri,
                    userId,
                    processedBitmap.getWidth(),
                    processedBitmap.getHeight(),
                    "denoise"
                ).observe(getViewLifecycleOwner(), resource -> {
                    if (resource.isLoading()) {
                        // 进度已经显示
                        return;
                    }
                    
                    if (resource.isSuccess()) {
                        PhotoResponse response = resource.data;
                        if (response != null && response.getData() != null) {
                            String base64Data = response.getData().getFile();
                            
                            // 转换Base64为Bitmap
                            Bitmap resultBitmap = base64ToBitmap(base64Data);
                            if (resultBitmap != null) {
                                // 展示结果
                                processedBitmap = ensureSafeBitmapSize(resultBitmap);
                                showResultView();
                                Log.d("PhotoRestore", "图像去污API处理成功");
                            } else {
                                showProcessingError("图像去污API返回的Base64数据无法解码");
                            }
                        } else {
                            showProcessingError("返回数据格式错误");
                        }
                    } else {
                        showProcessingError("图像去污API返回错误: " + resource.message);
                    }
                });
            });
        } catch (Exception e) {
            handleProcessingError(e);
        }
    }
    
    // 显示处理结果视图
    private void showResultView() {
        // Switches the screen from the single image to the compare view. The divider is placed by
        // a runnable posted to the container, because the container only gets a width after it
        // becomes visible and is laid out.
        requireActivity().runOnUiThread(() -> {
            // Re-enables Restore while hiding the spinner, although Restore is hidden further
            // down.
            hideLoadingUI();
            
            // 隐藏单图模式
            binding.imageViewPhoto.setVisibility(View.GONE);
            
            // 显示对比容器
            binding.compareContainer.setVisibility(View.VISIBLE);
            // Both image views fill the same container; the clip bounds set in
            // updateDividerPosition decide how much of each one shows.
            binding.imageViewOriginal.setImageBitmap(originalBitmap);
            binding.imageViewProcessed.setImageBitmap(processedBitmap);
            
            Log.d("PhotoRestore", "设置对比图片完成: 原图尺寸=" + 
                (originalBitmap != null ? originalBitmap.getWidth() + "x" + originalBitmap.getHeight() : "null") + 
                ", 处理图尺寸=" + 
                (processedBitmap != null ? processedBitmap.getWidth() + "x" + processedBitmap.getHeight() : "null"));
                
            // 在图片布局完成后再初始化位置
            binding.compareContainer.post(() -> {
                // If the posted runnable still sees a width of 0, the divider and the labels keep
                // their layout positions until the first drag.
                if (binding.compareContainer.getWidth() > 0) {
                    // 初始化分隔条在中心
                    dividerPosition = 0.5f;
                    updateDividerPosition();
                    Log.d("PhotoRestore", "容器尺寸初始化成功: " + binding.compareContainer.getWidth() + "x" + binding.compareContainer.getHeight());
                }
            });
            
            // 设置分隔条触摸事件
            setupDividerTouchEvent();
            
            // 更新按钮状态
            binding.btnRestore.setVisibility(View.GONE);
            // With the options and Restore hidden, the screen allows one restore per visit, and
            // Save becomes the only action left.
            binding.chipGroupOptions.setVisibility(View.GONE);
            binding.btnSave.setVisibility(View.VISIBLE);
            isRestored = true;
            
            Toast.makeText(requireContext(), getString(R.string.restore_complete), Toast.LENGTH_SHORT).show();
        });
    }
    
    // 辅助方法：隐藏加载UI
    private void hideLoadingUI() {
        // Touches views, so it must run on the main thread while binding is set; background
        // callers wrap it in runOnUiThread.
        binding.progressBar.setVisibility(View.GONE);
        binding.progressBarBackground.setVisibility(View.GONE);
        binding.processingText.setVisibility(View.GONE);
        binding.btnRestore.setEnabled(true);
    }
    
    // 辅助方法：显示处理错误
    private void showProcessingError(String errorMessage) {
        // Reached from the observers, which already run on the main thread, so runOnUiThread runs
        // this block immediately.
        requireActivity().runOnUiThread(() -> {
            hideLoadingUI();
            Toast.makeText(requireContext(), getString(R.string.error_image_processing_error, errorMessage), Toast.LENGTH_SHORT).show();
        });
    }
    
    // 辅助方法：处理异常错误
    private void handleProcessingError(Exception e) {
        // May be called from the executor thread or from the main thread. Logging happens first,
        // so a failure is recorded even when nothing can be shown.
        e.printStackTrace();
        Log.e("PhotoRestore", "处理失败: " + e.getMessage());
        // Once the user has left, the fragment has no activity and there is nothing to report to.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The view can be destroyed between posting this runnable and running it.
            if (binding == null) {
                return;
            }
            Toast.makeText(requireContext(), getString(R.string.error_image_processing_error, e.getMessage()), Toast.LENGTH_SHORT).show();
            hideLoadingUI();
        });
    }

    /**
     * Returns the input, reduced to at most 1024 pixels per side, straight away. The server result
     * arrives later through updateProcessedImage. A null or recycled input is logged, and that
     * same input is returned.
     */
    private Bitmap sharpenImage(Bitmap original) {
        try {
            if (original == null || original.isRecycled()) {
                throw new IllegalArgumentException("无效的输入图片");
            }

            // 在变清晰处理前检查图片尺寸
            original = ensureSafeBitmapSize(original);

            // 在后台线程处理大图
            processSharpenInBackground(original);

            // 先返回原图，处理完成后通过回调更新
            return original;
        } catch (Exception e) {
            Log.e("PhotoRestore", "变清晰处理失败", e);
            return original;
        }
    }

    private void processSharpenInBackground(Bitmap original) {
        // Like processSharpening, but it reports failures only to the log and delivers its result
        // through updateProcessedImage instead of showResultView.
        executorService.execute(() -> {
            try {
                if (selectedImageUri == null) {
                    Log.e("PhotoRestore", "原始图像Uri为空");
                    return;
                }
                
                // 获取当前登录用户信息
                AppDatabase db = AppDatabase.getInstance(requireContext());
                // The user is looked up on the executor thread; without a user, the task only logs
                // and stops.
                User currentUser = db.userDao().getCurrentUser();
                if (currentUser == null) {
                    Log.e("PhotoRestore", "用户未登录，无法调用变清晰API");
                    return;
                }
                
                // 获取用户ID
                String userIdStr = currentUser.getUserId();
                int userId;
                try {
                    userId = Integer.parseInt(userIdStr);
                } catch (NumberFormatException e) {
                    Log.e("PhotoRestore", "用户ID无效", e);
                    return;
                }
                
                // Needs processedBitmap to be non-null by the time this runs, because its size is
                // sent with the request.
                requireActivity().runOnUiThread(() -> {
                    Log.d("PhotoRestore", "开始API图像变清晰请求，用户ID: " + userId);
                    
                    // 使用PhotoProcessor发送处理请求
                    PhotoProcessor photoProcessor = new PhotoProcessor(requireContext());
                    photoProcessor.processPhoto(
                        requireContext(),
                        selectedImageUri,
                        userId,
                        processedBitmap.getWidth(),
                        processedBitmap.getHeight(),
                        "scale"
                    ).observe(getViewLifecycleOwner(), resource -> {
                        if (resource.isLoading()) {
                            // 进度已经显示
                            return;
                        }
                        
                        if (resource.isSuccess()) {
                            PhotoResponse response = resource.data;
                            if (response != null && response.getData() != null) {
                                String base64Data = response.getData().getFile();
                                
                                // 转换Base64为Bitmap
                                Bitmap resultBitmap = base64ToBitmap(base64Data);
                                if (resultBitmap != null) {
                                    // 展示结果
                                    Bitmap safeBitmap = ensureSafeBitmapSize(resultBitmap);
                                    // The result is passed on as "sharpen", and
                                    // updateProcessedImage swaps it in on the main thread.
                                    updateProcessedImage(safeBitmap, "sharpen");
                                    Log.d("PhotoRestore", "图像变清晰API处理成功");
                                } else {
                                    Log.e("PhotoRestore", "图像变清晰API返回的Base64数据无法解码");
                                }
                            } else {
                                Log.e("PhotoRestore", "返回数据格式错误");
                            }
                        } else {
                            Log.e("PhotoRestore", "图像变清晰API返回错误: " + resource.message);
                        }
                    });
                });
            } catch (Exception e) {
                Log.e("PhotoRestore", "处理变清晰任务时出错", e);
            }
        });
    }

    // 统一处理图片更新
    private void updateProcessedImage(Bitmap newProcessedBitmap, String processType) {
        // A null or recycled result is logged and dropped, so the current processedBitmap stays in
        // place.
        if (newProcessedBitmap == null || newProcessedBitmap.isRecycled()) {
            Log.e("PhotoRestore", processType + "处理结果无效");
            return;
        }
        
        // The swap happens on the main thread so the image view is given the new bitmap in the
        // same step that recycles the old one.
        requireActivity().runOnUiThread(() -> {
            // 回收之前的处理图
            if (processedBitmap != null && !processedBitmap.isRecycled() && processedBitmap != originalBitmap) {
                // The old result is recycled unless it is the same object as originalBitmap, which
                // the left side of the compare view still draws.
                processedBitmap.recycle();
            }
            
            processedBitmap = newProcessedBitmap;
            
            // 更新处理后的图片显示
            if (binding.compareContainer.getVisibility() == View.VISIBLE) {
                // The right-hand view is refreshed only while the compare view is showing;
                // otherwise the new bitmap waits in processedBitmap for showResultView.
                binding.imageViewProcessed.setImageBitmap(processedBitmap);
                Log.d("PhotoRestore", "更新" + processType + "处理后的图像");
            }
        });
    }
    
    // 将Base64字符串转换为Bitmap
    private Bitmap base64ToBitmap(String base64Data) {
        // Never throws: every failure path returns null. Everything up to and including the first
        // comma is removed, so "data:image/jpeg;base64,XYZ" becomes "XYZ". Input with nothing
        // after the comma ends up empty and returns null.
        try {
            Log.d("PhotoRestore", "准备解析Base64数据，长度: " + (base64Data != null ? base64Data.length() : "null"));
            
            // 处理base64字符串 (去掉可能存在的数据头)
            if (base64Data != null && base64Data.contains(",")) {
                // Only the first comma is used as the split point.
                base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                Log.d("PhotoRestore", "检测到数据头，已移除。处理后长度: " + base64Data.length());
            } else {
                Log.d("PhotoRestore", "未检测到数据头");
            }
            
            if (base64Data == null || base64Data.isEmpty()) {
                Log.e("PhotoRestore", "Base64数据为空或无效");
                return null;
            }
            
            // 解码Base64
            byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);
            Log.d("PhotoRestore", "Base64解码完成，字节数组长度: " + decodedBytes.length);
            
            // 转换为Bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            // Base64.DEFAULT accepts line breaks in the payload. Invalid characters throw
            // IllegalArgumentException, which the first catch turns into null, and bytes that are
            // not an image make decodeByteArray return null.
            if (bitmap != null) {
                Log.d("PhotoRestore", "成功将Base64转换为Bitmap，尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            } else {
                Log.e("PhotoRestore", "Base64解码成功但无法创建Bitmap");
            }
            return bitmap;
        } catch (IllegalArgumentException e) {
            Log.e("PhotoRestore", "Base64解码失败，非法参数: " + e.getMessage(), e);
            return null;
        } catch (Exception e) {
            Log.e("PhotoRestore", "Base64转Bitmap失败: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Same pattern as sharpenImage: it returns the capped input at once, while the local colorize
     * result follows through updateProcessedImage.
     */
    private Bitmap colorizeImage(Bitmap original) {
        try {
            if (original == null || original.isRecycled()) {
                throw new IllegalArgumentException("无效的输入图片");
            }

            // 在上色处理前检查图片尺寸
            original = ensureSafeBitmapSize(original);

            // 在后台线程处理大图
            processColorizeInBackground(original);

            // 先返回原图，处理完成后通过回调更新
            return original;
        } catch (Exception e) {
            Log.e("PhotoRestore", "上色处理失败", e);
            return original;
        }
    }

    private void processColorizeInBackground(Bitmap original) {
        executorService.execute(() -> {
            try {
                // The result starts as a blank bitmap of the same size and config, which makes it
                // mutable, and the original is first drawn onto it unchanged.
                Bitmap resultBitmap = Bitmap.createBitmap(
                    original.getWidth(),
                    original.getHeight(),
                    original.getConfig()
                );

                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                // 首先进行基本的图像复制
                canvas.drawBitmap(original, 0, 0, paint);

                // 检测是否是黑白照片
                boolean isBlackAndWhite = isGrayscaleImage(original);
                // The grayscale test uses random samples, so an image near the threshold can take
                // a different branch from one run to the next.
                Log.d("PhotoRestore", "照片是否为黑白照片: " + isBlackAndWhite);
                
                // 根据照片类型选择不同的上色算法
                if (isBlackAndWhite) {
                    // 黑白照片上色
                    applyAdvancedColorMapping(canvas, resultBitmap);
                } else {
                    // 彩色照片补偿算法
                    applyColorEnhancement(canvas, resultBitmap);
                }

                // Both branches draw into resultBitmap through the canvas that wraps it, so
                // resultBitmap already holds the final pixels here.
                Log.d("PhotoRestore", "完成高质量上色效果");

                // 使用统一的方法更新UI
                updateProcessedImage(resultBitmap, "colorize");

            } catch (Exception e) {
                Log.e("PhotoRestore", "处理上色任务时出错", e);
            }
        });
    }

    /**
     * 检测图片是否主要由黑白灰组成
     */
    private boolean isGrayscaleImage(Bitmap bitmap) {
        // Samples 50 random pixels. A pixel counts as gray when every pair of channels differs by
        // at most 20: r=120, g=130, b=140 passes with |r−b|=20, while b=141 fails. The image
        // counts as grayscale when grayCount is at least 42.5, which means 43 or more samples.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int sampleCount = 50; // 采样点数量
        int grayCount = 0;
        
        // 随机采样点检查颜色
        for (int i = 0; i < sampleCount; i++) {
            // Math.random() is below 1, so x runs from 0 to width−1 and always stays inside the
            // bitmap.
            int x = (int) (Math.random() * width);
            int y = (int) (Math.random() * height);
            
            int pixel = bitmap.getPixel(x, y);
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            
            // 计算颜色差异
            int maxDiff = 20; // 允许的最大差异阈值
            boolean isGray = Math.abs(r - g) <= maxDiff && 
                             Math.abs(r - b) <= maxDiff && 
                             Math.abs(g - b) <= maxDiff;
            
            if (isGray) {
                grayCount++;
            }
        }
        
        // 如果超过85%的采样点为灰色，则认为是黑白照片
        return grayCount >= sampleCount * 0.85;
    }
    
    /**
     * 颜色映射算法 - 用于黑白照片上色
     */
    private void applyAdvancedColorMapping(Canvas canvas, Bitmap processedBitmap) {
        // The parameter shadows the field of the same name; here it is the colorize result bitmap,
        // not the field. Every pixel is recoloured by its lightness alone, written back, drawn
        // over itself, and then overlaid by enhanceFinalColors.
        int width = processedBitmap.getWidth();
        int height = processedBitmap.getHeight();
        
        // 获取所有像素
        int[] pixels = new int[width * height];
        // The pixel array takes width×height ints, so 1000x800 needs 800,000 ints, about 3.2MB.
        processedBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        
        // A single array is reused for every pixel, so the loop allocates nothing per pixel apart
        // from the array that LABToRGB returns.
        float[] labValues = new float[3]; // L, a, b 值
        
        // 对每个像素应用上色映射
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            
            // 提取RGB值
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            
            // 转换为LAB颜色空间 (简化版)
            RGBToLAB(r, g, b, labValues);
            // Only L is read; the a and b that RGBToLAB computes are discarded and replaced by the
            // fixed offsets below.
            float L = labValues[0]; // 亮度
            
            // 根据亮度区间选择a、b通道的色偏
            float aShift = 0f;
            // After the +5 and −5 applied in the call below, the final (a, b) pairs are: L>80
            // gives (0, −15), 60<L≤80 gives (2, −10), 40<L≤60 gives (5, 0), 20<L≤40 gives (−5, 5),
            // and L≤20 gives (−10, 10).
            float bShift = -10f;
            if (L > 80) {
                aShift = -5f;
            } else if (L > 60) {
                aShift = -3f;
                bShift = -5f;
            } else if (L > 40) {
                bShift = 5f;
            } else if (L > 20) {
                aShift = -10f;
                bShift = 10f;
            } else {
                aShift = -15f;
                bShift = 15f;
            }
            
            // Each band's fixed offsets tint all pixels in that band the same way. The packed
            // result forces alpha to 0xFF, so every pixel becomes opaque.
            int[] rgb = LABToRGB(L, aShift + 5, bShift - 5);
            
            // 更新像素
            pixels[i] = 0xFF000000 | (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
        }
        
        // 应用处理过的像素
        processedBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        
        // 重新绘制
        canvas.drawBitmap(processedBitmap, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        
        // 应用最终的色彩平衡和饱和度调整
        enhanceFinalColors(canvas, processedBitmap);
    }
    
    /**
     * 将RGB转换为LAB颜色空间的简化实现
     */
    private void RGBToLAB(int r, int g, int b, float[] labResult) {
        // Applies the matrices directly to r/255 values, without gamma linearisation, and makes L
        // linear in Y. White gives Y=1.0 and L=100, while black gives Y=0 and L=−16.
        float R = r / 255.0f;
        float G = g / 255.0f;
        float B = b / 255.0f;
        
        // 简化的RGB到XYZ转换
        float X = 0.4124f * R + 0.3576f * G + 0.1805f * B;
        float Y = 0.2126f * R + 0.7152f * G + 0.0722f * B;
        float Z = 0.0193f * R + 0.1192f * G + 0.9505f * B;
        
        // 简化的XYZ到LAB转换
        labResult[0] = 116 * Y - 16; // L通道 (亮度)
        // a is computed from X−Y and b from Y−Z, scaled by 500 and 200.
        labResult[1] = 500 * (X - Y); // a通道 (绿-红色轴)
        labResult[2] = 200 * (Y - Z); // b通道 (蓝-黄色轴)
    }
    
    /**
     * 将LAB颜色空间转换回RGB
     */
    private int[] LABToRGB(float L, float a, float b) {
        // Recovers Y exactly from L, then X and Z from a and b, and maps back with an XYZ-to-RGB
        // matrix. Each channel is scaled by 255, truncated and clamped: L=100, a=0, b=0 gives
        // X=Y=Z=1 and R=1.2048, G=0.9484, B=0.9087, which become 255 (clamped), 241 and 231.
        int[] rgb = new int[3];
        
        float Y = (L + 16) / 116;
        float X = a / 500 + Y;
        float Z = Y - b / 200;
        
        // 简化的转换
        float R = 3.2406f * X - 1.5372f * Y - 0.4986f * Z;
        float G = -0.9689f * X + 1.8758f * Y + 0.0415f * Z;
        float B = 0.0557f * X - 0.2040f * Y + 1.0570f * Z;
        
        // 限制在[0,255]范围内
        rgb[0] = Math.max(0, Math.min(255, (int)(R * 255)));
        // The int cast truncates toward zero before the clamp, so any value below 1/255 ends up as
        // 0.
        rgb[1] = Math.max(0, Math.min(255, (int)(G * 255)));
        rgb[2] = Math.max(0, Math.min(255, (int)(B * 255)));
        
        return rgb;
    }

    /**
     * Same pattern as sharpenImage: it returns the capped input at once, while the local blur
     * result follows through updateProcessedImage.
     */
    private Bitmap denoiseImage(Bitmap original) {
        try {
            if (original == null || original.isRecycled()) {
                throw new IllegalArgumentException("无效的输入图片");
            }

            // 在去噪处理前检查图片尺寸
            original = ensureSafeBitmapSize(original);

            // 在后台线程处理大图
            processDenoiseInBackground(original);

            // 先返回原图，处理完成后通过回调更新
            return original;
        } catch (Exception e) {
            Log.e("PhotoRestore", "去噪处理失败", e);
            return original;
        }
    }

    private void processDenoiseInBackground(Bitmap original) {
        // Draws the original into a new bitmap of the same size through a Paint that carries a
        // BlurMaskFilter of radius 5 in NORMAL style.
        executorService.execute(() -> {
            try {
                Bitmap resultBitmap = Bitmap.createBitmap(
                    original.getWidth(),
                    original.getHeight(),
                    original.getConfig()
                );

                Canvas canvas = new Canvas(resultBitmap);
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                // Anti-aliasing and bitmap filtering are turned on before the mask filter is
                // added.
                paint.setFilterBitmap(true);

                // 实现基本的去噪效果
                paint.setMaskFilter(new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL));
                canvas.drawBitmap(original, 0, 0, paint);

                // 使用统一的方法更新UI
                updateProcessedImage(resultBitmap, "denoise");

            } catch (Exception e) {
                Log.e("PhotoRestore", "处理去噪任务时出错", e);
            }
        });
    }


    /**
     * Keeps the aspect ratio and scales the longer side down to 1024. For 2048x1536, the scale is
     * min(0.5, 0.667) = 0.5, which gives 1024x768. A bitmap with both sides at 1024 or less comes
     * back as the same object; a larger one comes back as a new, filtered copy, and the input is
     * left as it is.
     */
    private Bitmap ensureSafeBitmapSize(Bitmap bitmap) {
        // 检查图片尺寸并在必要时进行缩放
        int maxSize = 1024; // 设置最大尺寸
        if (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize) {
            // Taking the smaller of the two ratios makes the longer side set the scale.
            float scale = Math.min(
                    (float) maxSize / bitmap.getWidth(),
                    (float) maxSize / bitmap.getHeight()
            );

            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            Bitmap scaledBitmap = Bitmap.createBitmap(
                    bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true
            );

            // 记录缩放信息
            Log.d("PhotoRestore", "图片已缩放: " +
                    bitmap.getWidth() + "x" + bitmap.getHeight() +
                    " -> " +
                    scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());

            return scaledBitmap;
        }
        // Callers compare against originalBitmap by reference, so it matters that a small bitmap
        // is returned unchanged rather than copied.
        return bitmap;
    }

    // 保存修复后的图片
    private void saveRestoredImage(Bitmap bitmap) {
        // The save may end after the user has left, so it uses the activity, not this fragment.
        Activity activity = requireActivity();
        // Runs on the single executor, so a save queued behind other work starts only after that
        // work ends. onDestroy's shutdown still lets queued tasks finish.
        executorService.execute(() -> {
            try {
                // The file name carries the current time in milliseconds, for example
                // "ReLens_Restored_<millis>.jpg".
                String fileName = "ReLens_Restored_" + System.currentTimeMillis() + ".jpg";
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();

                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

                // Tracks the failures that show up as null, either a null row URI or a null
                // stream; thrown I/O errors go to the catch below instead.
                boolean success = true;

                // From API 29 (Q), the image is inserted as a MediaStore row under
                // Pictures/ReLens, and its bytes are written through the URI that the insert
                // returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ReLens");
                    Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream out = resolver.openOutputStream(uri)) {
                            if (out != null) {
                                // JPEG at quality 95; the stream is closed by try-with-resources
                                // even if compress throws.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                            } else {
                                success = false;
                            }
                        }
                    } else {
                        success = false;
                    }
                } else {
                    // Before API 29, the file is written straight into the public Pictures/ReLens
                    // folder and then registered with MediaStore by its path in the DATA column.
                    File imagesDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "ReLens");
                    // If the folder cannot be created, the FileOutputStream below throws
                    // FileNotFoundException, which is an IOException and goes to the catch.
                    if (!imagesDir.exists()) imagesDir.mkdirs();

                    File imageFile = new File(imagesDir, fileName);
                    try (FileOutputStream out = new FileOutputStream(imageFile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                        values.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }

                // The lambda needs an effectively final copy of success.
                boolean finalSuccess = success;
                activity.runOnUiThread(() ->
                    Toast.makeText(activity,
                            finalSuccess ? activity.getString(R.string.save_photo_success) : activity.getString(R.string.save_photo_failed),
                            Toast.LENGTH_SHORT).show());

            } catch (IOException e) {
                // The toast uses the captured activity, so it can still appear after the fragment
                // has been detached.
                e.printStackTrace();
                activity.runOnUiThread(() ->
                    Toast.makeText(activity,
                            activity.getString(R.string.save_failed_with_reason, e.getMessage()),
                            Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * Unregisters the receiver and clears FLAG_SECURE on the activity before super runs. The try
     * catches the exception that unregisterReceiver throws for a receiver that is not registered.
     */
    @Override
    public void onDestroyView() {
        // 取消注册广播接收器
        if (screenshotReceiver != null) {
            try {
                requireActivity().unregisterReceiver(screenshotReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering screenshot receiver", e);
            }
        }

        // 清除禁止截屏标志
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onDestroyView();
        // Clearing binding tells runnables and callbacks still in flight that the view is gone.
        binding = null;
        // The bitmaps are recycled only after the view is torn down, so no image view draws them
        // afterwards. The Save path has already copied its bitmap for this reason.
        if (!isBitmapRecycled) {
            if (originalBitmap != null && !originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }

            if (processedBitmap != null && !processedBitmap.isRecycled()) {
                processedBitmap.recycle();
            }
            isBitmapRecycled = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executorService != null) {
            // shutdown accepts no new tasks but lets queued ones finish, such as a save that is
            // still running.
            executorService.shutdown();
        }
    }

    /**
     * Redraws the bitmap onto the canvas that wraps it, through a combined saturation and contrast
     * filter, so the filtered pixels replace the old ones.
     */
    private void applyColorEnhancement(Canvas canvas, Bitmap processedBitmap) {
        // 彩色照片的补偿算法
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        // 1. 饱和度调整 - 增加色彩鲜艳度
        ColorMatrix saturationMatrix = new ColorMatrix();
        // A saturation of 1.3 pushes each colour 30% further from its gray value; 1.0 would leave
        // the colour unchanged.
        float saturationBoost = 1.3f; // 饱和度提升系数
        saturationMatrix.setSaturation(saturationBoost);
        
        // 2. 对比度微调 - 增强图像的清晰度和立体感
        ColorMatrix contrastMatrix = new ColorMatrix();
        float contrast = 1.1f;
        // The contrast is centred on 127.5: translate = −0.1 × 127.5 = −12.75. A channel value of
        // 200 becomes 207.25, 50 becomes 42.25, and 127.5 stays where it is.
        float translate = (1.0f - contrast) * 127.5f;
        contrastMatrix.set(new float[] {
            contrast, 0, 0, 0, translate,
            0, contrast, 0, 0, translate,
            0, 0, contrast, 0, translate,
            0, 0, 0, 1, 0
        });
        
        // 组合饱和度和对比度矩阵
        ColorMatrix finalMatrix = new ColorMatrix();
        finalMatrix.set(saturationMatrix);
        // postConcat applies the contrast after the saturation.
        finalMatrix.postConcat(contrastMatrix);
        
        // 应用组合变换
        paint.setColorFilter(new ColorMatrixColorFilter(finalMatrix));
        
        // 绘制增强后的图像
        canvas.drawBitmap(processedBitmap, 0, 0, paint);
    }

    /**
     * Draws a saturated, channel-mixed copy of the image over the current canvas at partial
     * opacity, so it blends with the mapped colours instead of replacing them.
     */
    private void enhanceFinalColors(Canvas canvas, Bitmap image) {
        // 最终色彩调整 - 应用轻微的色彩增强和平衡
        Paint finalPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        
        // 应用微妙的色彩平衡调整
        ColorMatrix finalAdjust = new ColorMatrix();
        
        // 饱和度轻微提升
        ColorMatrix satMatrix = new ColorMatrix();
        satMatrix.setSaturation(1.25f);
        // The saturation step comes first; the channel mix is applied after it by the postConcat
        // below.
        finalAdjust.set(satMatrix);
        
        // 创建色彩调整矩阵，轻微增强RGB通道
        ColorMatrix rgbMatrix = new ColorMatrix(new float[] {
            1.0f, 0.05f, 0.05f, 0, 0,
            0.05f, 1.05f, 0, 0, 0,
            0.05f, 0, 1.05f, 0, 0,
            0, 0, 0, 1, 0
        });
        
        // With this mix, red becomes R + 0.05G + 0.05B, green becomes 0.05R + 1.05G, and blue
        // becomes 0.05R + 1.05B, and the filter clamps each result to the 0–255 range.
        finalAdjust.postConcat(rgbMatrix);
        
        // 应用最终色彩调整
        finalPaint.setColorFilter(new ColorMatrixColorFilter(finalAdjust));
        // An alpha of 180 out of 255 weights the overlay at about 71% against what is already
        // drawn.
        finalPaint.setAlpha(180); // 适当的叠加效果，保持自然度
        
        // 绘制最终调整层
        canvas.drawBitmap(image, 0, 0, finalPaint);
    }

    // 更新分隔条位置
    private void updateDividerPosition() {
        // Turns dividerPosition into a pixel x and moves the divider, the handle, both clip
        // rectangles and both labels to it. For a width of 1080 at 0.5, the x is 540: the original
        // shows over [0, 540) and the result over [540, 1080).
        if (binding == null || binding.compareContainer == null) return;
        
        try {
            // 获取容器尺寸
            final int containerWidth = binding.compareContainer.getWidth();
            // A width of 0 before layout would put every element at x 0, so the method returns
            // early instead.
            if (containerWidth <= 0) return; // 防止除以0
            
            // 计算新位置（基于比例）
            int newPosition = (int)(containerWidth * dividerPosition);
            
            // 更新分隔条位置
            int dividerWidth = binding.divider.getWidth();
            // The divider is centred on the split point; for a divider 4 pixels wide, its x is
            // 538.
            binding.divider.setX(newPosition - dividerWidth / 2);
            
            // 更新分隔条手柄位置
            if (binding.dividerHandle != null) {
                int handleWidth = binding.dividerHandle.getWidth();
                binding.dividerHandle.setX(newPosition - handleWidth / 2);
            }
            
            // 更新图片显示区域
            Rect originalRect = new Rect(0, 0, newPosition, binding.compareContainer.getHeight());
            // Clipping the two stacked views, rather than resizing them, keeps both images aligned
            // pixel for pixel across the split.
            binding.imageViewOriginal.setClipBounds(originalRect);
            
            Rect processedRect = new Rect(newPosition, 0, containerWidth, binding.compareContainer.getHeight());
            binding.imageViewProcessed.setClipBounds(processedRect);
            
            // 更新标签位置
            final int padding = (int)(getResources().getDisplayMetrics().density * 10); // 10dp边距
            // The labels sit 10dp on either side of the split; at a density of 2.75 the padding is
            // 27 pixels, because the cast truncates 27.5.
            binding.textBefore.setX(newPosition - binding.textBefore.getWidth() - padding);
            binding.textAfter.setX(newPosition + padding);
        } catch (Exception e) {
            e.printStackTrace(); // 防止出现未捕获异常导致的闪退
        }
    }
    
    // 设置分隔条触摸事件
    private void setupDividerTouchEvent() {
        // Dragging anywhere in the container moves the divider by the finger's movement, without
        // jumping to where the finger is. This listener replaces any previous one each time
        // showResultView runs.
        binding.compareContainer.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true on ACTION_DOWN is needed for the view to receive the
                    // ACTION_MOVE events that follow.
                    lastX = event.getX();
                    return true;
                    
                case MotionEvent.ACTION_MOVE:
                    // Moving 100 pixels right in a container 1000 pixels wide adds 0.1 to the
                    // fraction; the clamp then keeps the fraction within 0.05 to 0.95.
                    float deltaX = event.getX() - lastX;
                    int width = binding.compareContainer.getWidth();
                    if (width <= 0) return true;
                    
                    // 计算新的分隔条位置比例
                    dividerPosition += deltaX / width;
                    
                    // 限制在合理范围内
                    dividerPosition = Math.max(0.05f, Math.min(0.95f, dividerPosition));
                    
                    // 更新UI
                    updateDividerPosition();
                    
                    // lastX is updated after each move, so the next delta counts only the new
                    // movement.
                    lastX = event.getX();
                    return true;
                    
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            // Other actions return false and are left to the default handling.
            return false;
        });
    }
}
