/*
 * Shows two bitmaps from the fragment arguments split by a draggable divider: the original on the
 * left of the split, the processed one on the right, with labels that follow the divider. The
 * divider position is kept as a fraction of the container width. Dragging changes it, and
 * updateDividerPosition turns it into pixels on each change and on each layout. Save copies the
 * processed bitmap and writes it as a JPEG on a single background thread, registers it with
 * MediaStore, then shows a toast and navigates up on the UI thread. Both bitmaps are recycled when
 * the fragment is destroyed, except during a configuration change.
 */
package com.pritelix.relens.ui.photo;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.pritelix.relens.R;
import com.pritelix.relens.databinding.FragmentPhotoCompareBinding;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 照片比较Fragment，用于对比原始图和修复后的图
 * 这个Fragment接收原始和修复后的位图，并提供对比功能
 */
public class PhotoCompareFragment extends Fragment {

    /**
     * Set to null in onDestroyView; background code checks for null before touching the views.
     */
    private FragmentPhotoCompareBinding binding;
    /**
     * Created in onCreate and shut down in onDestroy, so it lives as long as the fragment, not its
     * view.
     */
    private ExecutorService executorService;
    
    // 原始和处理后的位图
    private Bitmap originalBitmap;
    private Bitmap processedBitmap;
    
    // 对比分割线的位置（0-1之间，表示百分比）
    private float dividerPosition = 0.5f;
    
    // 触摸事件记录
    private float lastX;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 从参数中获取位图
        if (getArguments() != null) {
            // Either bitmap stays null if its key is absent from the arguments.
            originalBitmap = getArguments().getParcelable("originalBitmap");
            processedBitmap = getArguments().getParcelable("processedBitmap");
        }
        
        // 初始化线程池
        executorService = Executors.newSingleThreadExecutor();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        binding = FragmentPhotoCompareBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }
    
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // 设置图片
        binding.imageViewOriginal.setImageBitmap(originalBitmap);
        binding.imageViewProcessed.setImageBitmap(processedBitmap);
        
        // 初始设置对比分割线
        updateDividerPosition();
        // The container has no width until it is laid out, so the divider is placed again then.
        binding.compareContainer.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateDividerPosition());
        
        // 设置分割线为可拖动
        binding.divider.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Screen X is used because the divider moves under the finger, which would
                    // shift coordinates measured relative to the view.
                    lastX = event.getRawX();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = event.getRawX() - lastX;
                    
                    // 更新分割线位置
                    float containerWidth = binding.compareContainer.getWidth();
                    // Example: dragging 100 px in a 1000 px container adds 0.1. The result is kept
                    // within 0..1, so the divider stays inside the container.
                    dividerPosition += (deltaX / containerWidth);
                    dividerPosition = Math.max(0, Math.min(1, dividerPosition));
                    
                    updateDividerPosition();
                    // Each move is measured from the previous one, so the deltas add up to the
                    // whole drag.
                    lastX = event.getRawX();
                    return true;
                default:
                    return false;
            }
        });
        
        // 返回按钮
        binding.btnBack.setOnClickListener(v -> {
            NavController navController = Navigation.findNavController(v);
            navController.navigateUp();
        });
        
        // 保存按钮
        binding.btnSave.setOnClickListener(v -> {
            if (processedBitmap != null) {
                // 复制位图以避免可能的回收问题
                Bitmap bitmapToSave = processedBitmap.copy(processedBitmap.getConfig(), true);
                saveRestoredImage(bitmapToSave);
            }
        });
    }
    
    /**
     * 更新分割线位置及相关视图
     */
    private void updateDividerPosition() {
        int containerWidth = binding.compareContainer.getWidth();
        // Example: a 1080 px container at 0.5 gives dividerX = 540.
        int dividerX = (int) (containerWidth * dividerPosition);
        
        // 更新分割线位置
        binding.divider.setX(dividerX);
        
        // 更新左右图片的可见区域
        binding.imageViewOriginal.setX(0);
        // The original view spans 0 to the divider and the processed view starts at the divider;
        // setRight sets the edge directly rather than through layout params.
        binding.imageViewOriginal.setRight(dividerX);
        
        binding.imageViewProcessed.setX(dividerX);
        binding.imageViewProcessed.setRight(containerWidth);
        
        // 更新标签位置
        binding.textBefore.setX(dividerX - binding.textBefore.getWidth() - 16);
        binding.textAfter.setX(dividerX + 16);
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    /**
     * The bitmaps come with the arguments, which a view made again from the back stack, or a new
     * instance after a configuration change, shows again; so they are released only when the
     * fragment goes for good.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets saves already queued run to the end but accepts no new ones.
        executorService.shutdown();
        if (requireActivity().isChangingConfigurations()) {
            return;
        }
        
        // 释放位图资源
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
        
        if (processedBitmap != null && !processedBitmap.isRecycled()) {
            processedBitmap.recycle();
        }
    }
    
    /**
     * 保存修复后的图片到相册
     */
    private void saveRestoredImage(Bitmap bitmap) {
        // The single-thread executor runs saves one at a time, in click order. A queued save can
        // run after the user has left, so it uses the activity rather than this fragment.
        Activity activity = requireActivity();
        executorService.execute(() -> {
            try {
                // 创建保存目录
                File picturesDir = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "ReLens");
                
                if (!picturesDir.exists()) {
                    // The mkdirs result is not checked. If the folder is missing, opening the
                    // stream throws FileNotFoundException, an IOException, which the catch
                    // reports.
                    picturesDir.mkdirs();
                }
                
                // 创建文件名
                String filename = "restored_" + System.currentTimeMillis() + ".jpg";
                File imageFile = new File(picturesDir, filename);
                
                // 保存图片
                try (FileOutputStream fos = new FileOutputStream(imageFile)) {
                    // JPEG at quality 95 out of 100.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                }
                
                // 保存路径信息
                ContentValues values = new ContentValues();
                // DATA gives MediaStore the absolute path of the file just written, so the new
                // gallery entry points at that file.
                values.put(MediaStore.MediaColumns.DATA, imageFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.TITLE, filename);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                
                ContentResolver resolver = activity.getContentResolver();
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                
                // 通知用户
                activity.runOnUiThread(() -> {
                    // Nothing to report if the user has left already.
                    if (binding == null) {
                        return;
                    }
                    Toast.makeText(requireContext(), getString(R.string.image_save_success), 
                            Toast.LENGTH_LONG).show();
                    
                    // 返回前一个界面, unless Back or an earlier save has left it already while
                    // its view is still being removed
                    NavController navController = Navigation.findNavController(requireView());
                    if (navController.getCurrentDestination().getId() == R.id.photoCompareFragment) {
                        navController.navigateUp();
                    }
                });
                
            } catch (IOException e) {
                e.printStackTrace();
                // 通知用户保存失败
                activity.runOnUiThread(() -> {
                    Toast.makeText(activity, activity.getString(R.string.image_save_error, e.getMessage()),
                            Toast.LENGTH_SHORT).show();
                });
            } finally {
                // 释放传入的位图资源
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        });
    }
}
