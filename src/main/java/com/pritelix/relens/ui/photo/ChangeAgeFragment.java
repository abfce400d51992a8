/*
 * Shows a photo passed in by URI, lets the user pick an age shift from a row of chips (none, or 10
 * to 80), sends the photo with that age to the server and shows the returned image, which can then
 * be saved to the gallery. A chip tap goes through onAgeSelected to processPhotoWithAge, which
 * checks the stored user on a single background thread and then starts a PhotoProcessor request on
 * the UI thread. The request's LiveData and observer are kept in fields so a newer selection or
 * leaving the screen can detach them. The observer decodes the Base64 result in
 * processBase64Image, and saveCurrentImageToGallery writes a copy of it on the same background
 * thread. While the view exists the window is marked secure, and a screenshot broadcast only
 * produces a toast.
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
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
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
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.data.model.PhotoRequest;
import com.pritelix.relens.data.model.PhotoResponse;
import com.pritelix.relens.data.model.User;
import com.pritelix.relens.data.repository.Resource;
import com.pritelix.relens.databinding.FragmentChangeAgeBinding;
import com.pritelix.relens.ui.auth.UserViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 年龄变化界面Fragment
 */
public class ChangeAgeFragment extends Fragment {
    /**
     * Log tag used by every Log call in the fragment.
     */
    private static final String TAG = "ChangeAgeFragment";
    
    /**
     * Set in onCreateView and nulled in onDestroyView; callbacks posted from the background thread
     * check it for null before touching views.
     */
    private FragmentChangeAgeBinding binding;
    /**
     * Registered in onCreate so it is in place before the fragment starts; its result either
     * continues the save or restores the save button.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * One thread, so the user lookup and gallery saves run one at a time in the order submitted;
     * shut down in onDestroyView.
     */
    private ExecutorService executorService;
    
    private UserViewModel userViewModel;
    /**
     * Updated from the logged-in user LiveData; the request path reads the user from the database
     * instead.
     */
    private User currentUser; // 缓存当前用户信息
    
    /**
     * Parsed from the "imageUri" argument and read again by the PhotoProcessor request; cleared by
     * cleanupBitmaps, after which processPhotoWithAge refuses to run.
     */
    private Uri imageUri;
    /**
     * Decoded once in loadImageSafely and shown again whenever the selection falls back to no
     * change or an error resets the screen.
     */
    private Bitmap originalBitmap;
    /**
     * Decoded server result; it is recycled before each replacement, and saving is offered only
     * while the view is showing it.
     */
    private Bitmap resultBitmap;
    
    /**
     * 0 means no change; otherwise one of the chip values 10 to 80, also written into the saved
     * filename.
     */
    private int selectedAge = 0;
    /**
     * Checked by onAgeSelected to decide whether to cancel first; cleared by cancelCurrentRequest
     * and by the observer's success and error branches.
     */
    private boolean isProcessing = false;
    
    // 保存当前请求的观察者和LiveData，便于重新请求时取消
    private Observer<Resource<PhotoResponse>> currentObserver = null;
    /**
     * Kept together with currentObserver so the pair can be detached in cancelCurrentRequest.
     */
    private LiveData<Resource<PhotoResponse>> currentLiveData = null;
    // 保存当前请求的处理器
    private PhotoProcessor currentPhotoProcessor = null;
    
    /**
     * Registered in onViewCreated and unregistered in onDestroyView.
     */
    private BroadcastReceiver screenshotReceiver;
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created here, once per fragment instance, and used by both the user lookup and the save.
        executorService = Executors.newSingleThreadExecutor();
        
        // 请求存储权限
        requestPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    // Granted storage permission continues the save that
                    // checkPermissionAndSaveImage started.
                    if (isGranted) {
                        saveCurrentImageToGallery();
                    } else {
                        // On denial this undoes what checkPermissionAndSaveImage set before
                        // asking: hides the progress view and re-enables saving.
                        hideProgressBar();
                        binding.btnSave.setEnabled(true);
                        Toast.makeText(requireContext(), getString(R.string.need_storage_permission), Toast.LENGTH_SHORT).show();
                    }
                });
    }
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        binding = FragmentChangeAgeBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings while
        // this view exists; onDestroyView clears it.
        requireActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );

        // 注册截屏广播接收器
        screenshotReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the screenshot action is handled, and only with a toast, since the secure
                // flag already blanks the capture.
                if (intent.getAction().equals("android.intent.action.SCREENSHOT")) {
                    Toast.makeText(requireContext(), getString(R.string.screenshot_not_allowed), Toast.LENGTH_SHORT).show();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.SCREENSHOT");

        // From API 33 the overload with an export flag is used; RECEIVER_EXPORTED lets broadcasts
        // sent by other apps reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireActivity().registerReceiver(screenshotReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            requireActivity().registerReceiver(screenshotReceiver, filter);
        }
        // 获取ViewModel
        userViewModel = new ViewModelProvider(requireActivity()).get(UserViewModel.class);
        
        // 获取当前用户信息并缓存
        userViewModel.getLoggedInUser().observe(getViewLifecycleOwner(), user -> {
            // Runs on each emission while the view lifecycle is active, keeping the cached user
            // current.
            currentUser = user;
        });
        
        // 设置返回按钮
        binding.toolbar.setNavigationOnClickListener(v -> {
            // Bitmaps are recycled before navigating up so they are not held during the
            // transition; the image view lets go of them first, so it never draws a recycled one.
            binding.imageView.setImageDrawable(null);
            // cleanupBitmaps also clears imageUri, so no request can start after this point.
            cleanupBitmaps();
            Navigation.findNavController(view).navigateUp();
        });
        
        // 设置保存按钮
        binding.btnSave.setEnabled(false);
        // Saving stays disabled until processBase64Image has shown a decoded result.
        binding.btnSave.setOnClickListener(v -> {
            checkPermissionAndSaveImage();
        });
        
        // 从传递的参数中获取图片URI
        if (getArguments() != null) {
            // The URI arrives as a string under the "imageUri" key; with no arguments at all,
            // nothing is loaded and imageUri stays null.
            String imageUriString = getArguments().getString("imageUri");
            if (imageUriString != null) {
                // loadImageSafely leaves the screen itself if the image cannot be opened or
                // decoded.
                imageUri = Uri.parse(imageUriString);
                // 加载原始图片
                loadImageSafely(view);
            } else {
                // 如果没有接收到图片URI，显示错误并返回
                Toast.makeText(requireContext(), getString(R.string.no_image_received), Toast.LENGTH_SHORT).show();
                // Without an image there is nothing to age, so the screen is left at once.
                Navigation.findNavController(view).navigateUp();
            }
        }
        
        // 设置年龄选择芯片点击监听
        setupAgeChips();
    }
    
    /**
     * 设置年龄选择芯片
     */
    private void setupAgeChips() {
        // 无变化
        binding.chipNone.setOnClickListener(v -> {
            // The no-change chip maps to 0; each other chip passes its own value, and
            // selectChipByAge uses the same nine values.
            onAgeSelected(0);
        });
        
        binding.chip10.setOnClickListener(v -> {
            onAgeSelected(10);
        });
        
        binding.chip20.setOnClickListener(v -> {
            onAgeSelected(20);
        });
        
        binding.chip30.setOnClickListener(v -> {
            onAgeSelected(30);
        });
        
        binding.chip40.setOnClickListener(v -> {
            onAgeSelected(40);
        });
        
        binding.chip50.setOnClickListener(v -> {
            onAgeSelected(50);
        });
        
        binding.chip60.setOnClickListener(v -> {
            onAgeSelected(60);
        });
        
        binding.chip70.setOnClickListener(v -> {
            onAgeSelected(70);
        });
        
        binding.chip80.setOnClickListener(v -> {
            onAgeSelected(80);
        });
    }
    
    /**
     * 年龄变化选择处理
     * @param age 选择的年龄变化
     */
    private void onAgeSelected(int age) {
        // 如果选择了相同的年龄变化，不处理
        if (selectedAge == age) {
            // Tapping the already checked chip neither restarts the request nor resets the view.
            return;
        }
        
        // 取消当前可能正在进行的请求
        if (isProcessing) {
            // A running request is detached before the new selection is applied, so its result
            // cannot overwrite the new one.
            cancelCurrentRequest();
        }
        
        // 更新选择的年龄变化状态
        selectedAge = age;
        
        // 重置选择状态
        resetChipSelection();
        
        // 根据选择的年龄变化设置对应的芯片
        selectChipByAge(age);
        
        // 如果选择了"无变化"
        if (age == 0) {
            // 恢复原始图片
            binding.imageView.setImageBitmap(originalBitmap);
            // No processed image is shown for no change, so there is nothing to save.
            binding.btnSave.setEnabled(false);
            hideProgressBar();
        } else {
            // 确保有用户信息
            userViewModel.getLoggedInUser().observe(getViewLifecycleOwner(), user -> {
                // The observer on the logged-in user gets the current value if one is set; a null
                // user means no session, so the screen is left.
                if (user == null) {
                    Log.e(TAG, "用户未登录");
                    Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    Navigation.findNavController(requireView()).navigateUp();
                    return;
                }
                
                // Keeps the cached user in step with the value just delivered.
                currentUser = user;
                
                // Chips and saving are locked and progress shown before the request, so no second
                // selection or stale save can start while it runs.
                try {
                    // 禁用所有年龄选择芯片
                    setChipsEnabled(false);
                    
                    // 禁用保存按钮
                    binding.btnSave.setEnabled(false);
                    
                    // 显示进度条
                    showProgressBar();
                    
                    // 调用API处理图片
                    processPhotoWithAge(age);
                } catch (OutOfMemoryError e) {
                    // Out of memory returns the screen to the no-change state with the original
                    // image and usable chips.
                    Log.e(TAG, "内存不足", e);
                    showError(getString(R.string.error_memory_insufficient));
                    // 重置状态
                    setChipsEnabled(true);
                    hideProgressBar();
                    selectedAge = 0;
                    resetChipSelection();
                    binding.chipNone.setChecked(true);
                    binding.imageView.setImageBitmap(originalBitmap);
                    binding.btnSave.setEnabled(false);
                } catch (Exception e) {
                    // showError already resets the selection to no change; chips and progress are
                    // restored here.
                    Log.e(TAG, "处理图片出错", e);
                    showError(getString(R.string.error_image_processing));
                    setChipsEnabled(true);
                    hideProgressBar();
                }
            });
        }
    }
    
    /**
     * 设置所有年龄选择芯片的启用状态
     * @param enabled 是否启用
     */
    private void setChipsEnabled(boolean enabled) {
        // Locks or unlocks all nine chips together, so a selection cannot change mid-request.
        binding.chipNone.setEnabled(enabled);
        binding.chip10.setEnabled(enabled);
        binding.chip20.setEnabled(enabled);
        binding.chip30.setEnabled(enabled);
        binding.chip40.setEnabled(enabled);
        binding.chip50.setEnabled(enabled);
        binding.chip60.setEnabled(enabled);
        binding.chip70.setEnabled(enabled);
        binding.chip80.setEnabled(enabled);
    }
    
    /**
     * 取消当前正在进行的请求
     */
    private void cancelCurrentRequest() {
        // 取消PhotoProcessor
        if (currentPhotoProcessor != null) {
            // Tells the processor to stop and drops it so a later request starts with a new one.
            currentPhotoProcessor.cancel();
            currentPhotoProcessor = null;
        }
        
        // 移除之前的观察者防止旧请求回调
        if (currentObserver != null && currentLiveData != null) {
            // Detaching the observer stops a late result from the old LiveData from reaching the
            // UI after the selection changed.
            try {
                // 先解除之前的观察
                currentLiveData.removeObserver(currentObserver);
                
                // 清空引用
                currentObserver = null;
                currentLiveData = null;
                
                // 强制GC以释放可能的内存
                System.gc();
            } catch (Exception e) {
                Log.e(TAG, "取消观察者失败", e);
            }
        }
        // Cleared even when nothing was pending, so callers can use this as a plain reset.
        isProcessing = false;
    }
    
    /**
     * 重置所有年龄芯片选择状态
     */
    private void resetChipSelection() {
        // Clears every chip so that selectChipByAge leaves exactly one checked.
        binding.chipNone.setChecked(false);
        binding.chip10.setChecked(false);
        binding.chip20.setChecked(false);
        binding.chip30.setChecked(false);
        binding.chip40.setChecked(false);
        binding.chip50.setChecked(false);
        binding.chip60.setChecked(false);
        binding.chip70.setChecked(false);
        binding.chip80.setChecked(false);
    }
    
    /**
     * 根据年龄变化设置对应芯片的选中状态
     * @param age 年龄变化
     */
    private void selectChipByAge(int age) {
        // An age outside the nine chip values leaves every chip unchecked; callers pass only those
        // values.
        switch (age) {
            case 0:
                binding.chipNone.setChecked(true);
                break;
            case 10:
                binding.chip10.setChecked(true);
                break;
            case 20:
                binding.chip20.setChecked(true);
                break;
            case 30:
                binding.chip30.setChecked(true);
                break;
            case 40:
                binding.chip40.setChecked(true);
                break;
            case 50:
                binding.chip50.setChecked(true);
                break;
            case 60:
                binding.chip60.setChecked(true);
                break;
            case 70:
                binding.chip70.setChecked(true);
                break;
            case 80:
                binding.chip80.setChecked(true);
                break;
        }
    }
    
    /**
     * 处理照片
     */
    private void processPhotoWithAge(int age) {
        // imageUri is null after cleanupBitmaps or when no argument was given; the UI is unlocked
        // and no request is made.
        if (imageUri == null) {
            Toast.makeText(requireContext(), "请先选择照片", Toast.LENGTH_SHORT).show();
            setChipsEnabled(true);
            hideProgressBar();
            return;
        }
        
        // 禁用年龄芯片选择
        setChipsEnabled(false);

        
        // 在后台线程中同步获取用户信息
        Activity activity = requireActivity();
        // The user is read from the database on the executor thread, keeping the synchronous query
        // off the UI thread.
        executorService.execute(() -> {
            // 获取当前用户信息并检查token
            boolean hasValidToken = false;
            // Stays 0 unless a user with a non-empty token is found.
            int userId = 0;
            try {
                // 同步获取当前用户
                AppDatabase db = AppDatabase.getInstance(requireContext());
                User user = db.userDao().getCurrentUser();
                
                // A token must be present; the user id string is parsed, e.g. "42" gives 42, and a
                // non-numeric id throws into the catch and counts as no valid token.
                if (user != null && !TextUtils.isEmpty(user.getToken())) {
                    userId = Integer.parseInt(user.getUserId());
                    hasValidToken = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "获取当前用户失败", e);
                hasValidToken = false;
            }
            
            // 如果没有有效的token，在主线程中提示用户并取消
            if (!hasValidToken) {
                // UI work is posted through the activity captured on the UI thread before the task
                // was submitted.
                activity.runOnUiThread(() -> {
                    // Nothing to do, and no screen to leave, once the user has left while the
                    // lookup ran, even if the view is still being removed.
                    if (binding == null || isRemoving()) {
                        return;
                    }
                    hideProgressBar();
                    setChipsEnabled(true);
                    Toast.makeText(requireContext(), getString(R.string.please_login_first), Toast.LENGTH_SHORT).show();
                    // Without a usable token the request is not sent and the user is sent back.
                    Navigation.findNavController(getView()).navigateUp();
                });
                return;
            }
            
            // 确保RetrofitClient的缓存token是最新的
            RetrofitClient.updateCachedToken();
            // Copied to a final local so the UI-thread lambda can capture it.
            final int finalUserId = userId;
            
            // 有效的token，在主线程中进行后续操作
            activity.runOnUiThread(() -> {
                // The view was destroyed while the lookup ran, so the result is dropped.
                if (binding == null) {
                    return;
                }
                isProcessing = true;
                
                // 重置结果图片，释放内存
                if (resultBitmap != null && !resultBitmap.isRecycled()) {
                    // The original is shown again first, so the view never draws a recycled bitmap.
                    binding.imageView.setImageBitmap(originalBitmap);
                    // The old result is freed before the new request so two results are never held
                    // at once.
                    resultBitmap.recycle();
                    resultBitmap = null;
                }
                System.gc();  // 强制GC

                // 创建年龄变化参数
                PhotoRequest.Param param = new PhotoRequest.Param();
                // The chosen age, e.g. 30 for the 30 chip, travels in the request param with the
                // "changeAge" operation name.
                param.setAge(age);
                
                // 取消之前可能进行的所有请求
                cancelCurrentRequest();
                
                // 创建PhotoProcessor实例
                currentPhotoProcessor = new PhotoProcessor(requireContext());
                // 使用新创建的PhotoProcessor处理照片，传递用户ID而不是token
                currentLiveData = currentPhotoProcessor.processPhotoWithParam(
                        requireContext(), imageUri, finalUserId, param, "changeAge");
                
                // 创建新的观察者
                currentObserver = resource -> {
                    // Loading shows progress; success decodes the returned file field; any other
                    // state is an error, where a message containing "403" shows a permission error
                    // and refreshes the token, and a null message falls back to a server-busy
                    // text.
                    if (resource.isLoading()) {
                        // 显示进度条
                        showProgressBar();
                    } else if (resource.isSuccess()) {
                        // 隐藏进度条
                        hideProgressBar();
                        
                        // The image is used only if the response, its data and its file are all
                        // present; otherwise the screen resets via showError.
                        PhotoResponse response = resource.data;
                        if (response != null && response.getData() != null && response.getData().getFile() != null) {
                            String base64Image = response.getData().getFile();
                            processBase64Image(base64Image);
                        } else {
                            showError(getString(R.string.error_invalid_response_format));
                        }
                        
                        // 处理完成后重置标志
                        isProcessing = false;
                        
                        // 启用年龄选择芯片
                        setChipsEnabled(true);
                    } else {
                        // 隐藏进度条
                        hideProgressBar();
                        
                        // 检查是否是403权限错误
                        if (resource.message != null && resource.message.contains("403")) {
                            // 显示"权限不足"提示
                            showError(getString(R.string.error_permission_insufficient));
                            // 强制更新Token
                            RetrofitClient.updateCachedToken();
                        } else {
                            // 显示其他错误消息
                            showError(resource.message != null ? resource.message : getString(R.string.error_server_busy));
                        }
                        
                        // 处理完成后重置标志
                        isProcessing = false;
                        
                        // 启用年龄选择芯片
                        setChipsEnabled(true);
                    }
                };
                // Bound to the view lifecycle, so the observer is removed automatically when the
                // view is destroyed.
                currentLiveData.observe(getViewLifecycleOwner(), currentObserver);
            });
        });
    }
    
    /**
     * 处理Base64图片数据
     * @param base64Image Base64编码的图片数据
     */
    private void processBase64Image(String base64Image) {
        // Text up to and including the first comma is dropped, so "data:image/jpeg;base64,AAAA"
        // becomes "AAAA" and a plain Base64 string is left as is.
        try {
            // 清理Base64字符串（去除可能存在的前缀）
            if (base64Image.contains(",")) {
                base64Image = base64Image.substring(base64Image.indexOf(",") + 1);
            }
            
            // 释放旧的resultBitmap
            if (resultBitmap != null && !resultBitmap.isRecycled()) {
                // The previous result is recycled before decoding so the old and new bitmaps are
                // not in memory together.
                resultBitmap.recycle();
                resultBitmap = null;
            }

            System.gc();  // 强制GC
            
            // Malformed Base64 throws IllegalArgumentException, which the general catch turns into
            // an error message.
            byte[] decodedBytes = Base64.decode(base64Image, Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are not a supported image format.
            resultBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            
            // 再次强制GC以释放解码过程中的临时内存
            System.gc();
            
            // A null decode is reported as a processing error and leaves saving disabled.
            if (resultBitmap == null) {
                showError(getString(R.string.error_image_processing));
                return;
            }
            
            // 更新UI显示处理后的图片
            binding.imageView.setImageBitmap(resultBitmap);
            // Saving is enabled only once a decoded result is on screen.
            binding.btnSave.setEnabled(true);
        } catch (OutOfMemoryError e) {
            // 处理内存不足错误
            Log.e(TAG, "处理Base64图片出错: 内存不足", e);
            // Out of memory is reported separately; showError also resets the screen to the
            // original.
            showError(getString(R.string.error_image_processing_memory));
            // 尝试释放内存
            System.gc();
        } catch (Exception e) {
            Log.e(TAG, "处理Base64图片出错", e);
            showError(getString(R.string.error_image_processing));
        }
    }
    
    /**
     * 显示错误并重置UI状态
     */
    private void showError(String message) {
        // Resets to the no-change state with the original image and saving disabled; callers
        // decide whether to re-enable the chips.
        Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
        selectedAge = 0;
        resetChipSelection();
        binding.chipNone.setChecked(true);
        binding.imageView.setImageBitmap(originalBitmap);
        binding.btnSave.setEnabled(false);
    }
    
    /**
     * 显示加载进度
     */
    private void showProgressBar() {
        // Null check because progress is toggled from callbacks that may arrive after the view is
        // gone.
        if (binding != null) {
            binding.loadingContainer.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * 隐藏加载进度
     */
    private void hideProgressBar() {
        if (binding != null) {
            binding.loadingContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * 检查权限并保存图片
     */
    private void checkPermissionAndSaveImage() {
        // Without a decoded result there is nothing to save, and the button state is left
        // unchanged.
        if (resultBitmap == null) {
            Toast.makeText(requireContext(), getString(R.string.no_image_to_save), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示进度条
        showProgressBar();
        // The button stays disabled until the save callback or the denial path in the permission
        // launcher re-enables it.
        binding.btnSave.setEnabled(false);

        // 检查是否需要请求权限
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            // Android 9 (API 28) 及以下需要请求WRITE_EXTERNAL_STORAGE权限
            if (ContextCompat.checkSelfPermission(
                    requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) 
                    != PackageManager.PERMISSION_GRANTED) {
                
                // 请求权限
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                // 已有权限，直接保存
                saveCurrentImageToGallery();
            }
        } else {
            // Android 10及以上使用MediaStore API，不需要存储权限
            saveCurrentImageToGallery();
        }
    }
    
    /**
     * 保存图片到相册
     */
    private void saveCurrentImageToGallery() {
        // Also reached from the permission callback, so the result is checked again here.
        if (resultBitmap == null) {
            // 如果没有图片可保存，重置UI状态
            requireActivity().runOnUiThread(() -> {
                // Restores the state set by checkPermissionAndSaveImage.
                hideProgressBar();
                binding.btnSave.setEnabled(true);
            });
            Toast.makeText(requireContext(), getString(R.string.no_image_to_save), Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The save writes a copy, since leaving the screen recycles resultBitmap, and reports
        // through the activity, which outlives this fragment.
        Bitmap bitmapToSave = resultBitmap.copy(resultBitmap.getConfig(), false);
        Activity activity = requireActivity();
        // The save runs on the executor thread; only bitmapToSave and the captured activity are
        // used there.
        executorService.execute(() -> {
            boolean success = false;
            // The name holds the selected age and the current time in milliseconds, e.g. age 30
            // gives a name ending "_Age_30_<millis>.jpg".
            String filename = "ReLens_Age_" + selectedAge + "_" + System.currentTimeMillis() + ".jpg";
            
            try {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                
                // From API 29 a MediaStore row is created in a Pictures subfolder by relative
                // path, then the JPEG is written through its output stream.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    // Android 10及以上使用相对路径保存
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, 
                            Environment.DIRECTORY_PICTURES + "/ReLens");
                    
                    // insert returns null on failure, in which case nothing is written and success
                    // stays false.
                    Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    
                    if (imageUri != null) {
                        // The stream is closed by try-with-resources; success is set only when a
                        // stream was opened and the bitmap written to it.
                        try (OutputStream fos = resolver.openOutputStream(imageUri)) {
                            if (fos != null) {
                                // JPEG at quality 95, used on both branches.
                                bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                                success = true;
                            }
                        }
                    }
                } else {
                    // Android 9及以下使用传统方式保存
                    File picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "ReLens");
                    
                    // The folder under the public Pictures directory is created if it does not
                    // exist yet.
                    if (!picturesDir.exists()) {
                        picturesDir.mkdirs();
                    }
                    
                    File imageFile = new File(picturesDir, filename);
                    
                    // The file is written directly, and the stream closes before the result is
                    // reported.
                    try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                        bitmapToSave.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                        
                        // 添加到MediaStore，使图片在相册中可见
                        contentValues.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
                        // The DATA column points MediaStore at the written file so it appears in
                        // the gallery.
                        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                        success = true;
                    }
                }
                
            } catch (Exception e) {
                // Any failure on either branch leaves success false, which reports a failed save.
                e.printStackTrace();
                Log.e(TAG, "保存图片失败: " + e.getMessage());
            }
            
            // Copied to a final local for the UI-thread lambda.
            final boolean finalSuccess = success;
            activity.runOnUiThread(() -> {
                // The view is gone if the user left while the save ran.
                if (binding == null) {
                    return;
                }
                // Progress is hidden and saving re-enabled whether or not the write succeeded.
                hideProgressBar();
                binding.btnSave.setEnabled(true);
                if (finalSuccess) {
                    Toast.makeText(requireContext(), getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), getString(R.string.save_photo_failed), Toast.LENGTH_SHORT).show();
                }
            });
        });
    }
    
    @Override
    public void onDestroyView() {
        // 注销广播接收器
        if (screenshotReceiver != null) {
            // Unregistering can throw, e.g. when the receiver is not registered, so the error is
            // only logged.
            try {
                requireActivity().unregisterReceiver(screenshotReceiver);
            } catch (Exception e) {
                Log.e(TAG, "Error unregistering screenshot receiver", e);
            }
        }

        // The secure flag is cleared so other screens of the activity can be captured again.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        
        // 取消当前的请求
        cancelCurrentRequest();
        
        // 释放资源
        cleanupBitmaps();
        
        // 清除所有引用
        if (binding != null && binding.imageView != null) {
            binding.imageView.setImageDrawable(null);
        }
        
        // shutdown lets already submitted tasks, such as a running save, finish but accepts no new
        // ones.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown();
        }
        
        // From here every posted callback sees null and returns without touching views.
        binding = null;
        super.onDestroyView();
        
        // 强制GC清理内存
        System.gc();
    }
    
    /**
     * 清理Bitmap资源
     */
    private void cleanupBitmaps() {
        // 释放原始图片资源
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            // Each bitmap is recycled at most once and its field nulled, so a second call does
            // nothing.
            originalBitmap.recycle();
            originalBitmap = null;
        }
        
        // 释放结果图片资源
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
        
        // 清除URI引用
        imageUri = null;
    }
    
    /**
     * 安全地加载图片
     */
    private void loadImageSafely(View view) {
        // The whole image is decoded at full size on the UI thread; an empty or unreadable stream
        // goes to the IOException branch.
        try {
            // 在加载图片前清理内存
            System.gc();
            
            // 使用try-with-resources确保流被关闭
            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(imageUri)) {
                if (inputStream == null) {
                    // A null stream is turned into an IOException so it shares the load-failed
                    // path.
                    throw new IOException("Cannot open image stream");
                }
                // decodeStream returns null for data it cannot decode, which is also handled as a
                // load failure.
                originalBitmap = BitmapFactory.decodeStream(inputStream);
                if (originalBitmap == null) {
                    throw new IOException("Failed to decode image");
                }
                // 直接显示原始图片
                binding.imageView.setImageBitmap(originalBitmap);
            }
        } catch (IOException e) {

            Toast.makeText(requireContext(), 
                getString(R.string.image_load_failed, e.getMessage()),
                Toast.LENGTH_SHORT).show();
            // The failure text includes the exception message, and the screen is left.
            Navigation.findNavController(view).navigateUp();
        } catch (OutOfMemoryError e) {
            // Frees any bitmap decoded so far before leaving the screen.
            cleanupBitmaps();
            System.gc();
            Toast.makeText(requireContext(), 
                getString(R.string.image_too_large),
                Toast.LENGTH_SHORT).show();
            Navigation.findNavController(view).navigateUp();
        }
    }
}
