/*
 * Turns one image, given by a content Uri, into a JPEG data-URI string and posts it with a user id
 * to a server path, reporting loading, success or error through a LiveData of Resource. Both
 * public process methods set loading, clear the shared cancel flag and queue work on a
 * single-thread executor. That work encodes the image through convertImageToBase64, which decodes
 * to at most 3840 pixels per side and calls compressImageToMaxSize to shrink the JPEG, then hands
 * the request to sendApiRequest. sendApiRequest queues a second task that enqueues the Retrofit
 * call and keeps it in currentCall so cancel() can stop it.
 */
package com.pritelix.relens.ui.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pritelix.relens.R;
import com.pritelix.relens.data.api.ApiService;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.model.PhotoRequest;
import com.pritelix.relens.data.model.PhotoResponse;
import com.pritelix.relens.data.repository.Resource;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 照片处理器
 * 处理输入输出都为单张照片的功能
 */
public class PhotoProcessor {

    private static final String TAG = "PhotoProcessor";

    /**
     * Taken from the RetrofitClient singleton; its processPhoto(path, request) builds each HTTP
     * call.
     */
    private final ApiService apiService;
    /**
     * A single thread runs the encoding tasks and the send tasks one at a time, in the order they
     * were submitted.
     */
    private final Executor executor;
    /**
     * Used only for string resources in sendApiRequest; the process methods read the image through
     * their own Context parameter.
     */
    private final Context context;
    /**
     * isCancelled is shared by all requests on this instance: cancel() sets it, and each new call
     * clears it again, so a request made after cancel() is processed.
     */
    private boolean isCancelled = false;
    /**
     * Holds only the most recent call, because each send overwrites it, so cancel() reaches just
     * that one; it is null until the first send.
     */
    private Call<PhotoResponse> currentCall = null;

    public PhotoProcessor(Context context) {
        this.context = context;
        this.apiService = RetrofitClient.getInstance().getApiService();
        // No task blocks on the network, because enqueue returns at once, so the thread is soon
        // free for the next encoding.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 处理照片（带单个原始参数）
     *
     * @param context 上下文
     * @param imageUri 图片URI
     * @param userId 用户ID
     * @param param 原始参数
     * @param action 功能路径
     * @return 处理结果
     */
    public LiveData<Resource<PhotoResponse>> processPhotoWithParam(
            Context context, Uri imageUri, int userId, PhotoRequest.Param param, String action) {

        MutableLiveData<Resource<PhotoResponse>> result = new MutableLiveData<>();
        // setValue, unlike postValue, must run on the main thread, so the process methods must be
        // called from it; the caller sees loading before any work starts.
        result.setValue(Resource.loading(null));
        isCancelled = false;

        // Everything inside runs on the executor thread, which is why every result is delivered
        // with postValue.
        executor.execute(() -> {
            try {
                // 检查是否已取消
                if (isCancelled) {
                    // Catches a cancel() made after this method returned but before the queued
                    // task began.
                    result.postValue(Resource.error("请求已取消", null));
                    return;
                }

                // 将图片转为base64
                String base64Image = convertImageToBase64(context, imageUri);
                // Null stands for every failure inside convertImageToBase64: no stream, an
                // undecodable image, an IO error or an out-of-memory error, each already logged
                // there.
                if (base64Image == null) {
                    result.postValue(Resource.error("图片转换失败", null));
                    return;
                }

                // 创建请求对象
                PhotoRequest request = new PhotoRequest(userId, param, base64Image);

                // 发送请求
                sendApiRequest(request, action, result);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "内存不足", e);
                result.postValue(Resource.error("内存不足，请尝试较小的图片", null));
                System.gc(); // 尝试回收内存
            } catch (Exception e) {
                Log.e(TAG, "处理照片异常", e);
                result.postValue(Resource.error("处理失败: " + e.getMessage(), null));
            }
        });

        // Returned at once; later values come from the executor or from the network callback.
        return result;
    }

    /**
     * 处理照片（带图片尺寸参数）
     */
    public LiveData<Resource<PhotoResponse>> processPhoto(Context context, Uri imageUri, int userId, int width, int height, String action) {
        // Same flow as processPhotoWithParam, except that the request carries width and height
        // instead of a param.
        MutableLiveData<Resource<PhotoResponse>> result = new MutableLiveData<>();
        result.setValue(Resource.loading(null));
        isCancelled = false;
        executor.execute(() -> {
            try {
                // 检查是否已取消
                if (isCancelled) {
                    result.postValue(Resource.error("请求已取消", null));
                    return;
                }

                // 将图片转为base64
                String base64Image = convertImageToBase64(context, imageUri);
                if (base64Image == null) {
                    result.postValue(Resource.error("图片转换失败", null));
                    return;
                }

                // 创建请求对象
                PhotoRequest request = new PhotoRequest(userId, width, height, base64Image);

                // 发送请求
                sendApiRequest(request, action, result);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "内存不足", e);
                result.postValue(Resource.error("内存不足，请尝试较小的图片", null));
                System.gc(); // 尝试回收内存
            } catch (Exception e) {
                Log.e(TAG, "处理照片异常", e);
                result.postValue(Resource.error("处理失败: " + e.getMessage(), null));
            }
        });

        return result;
    }

    /**
     * 发送API请求
     */
    private void sendApiRequest(PhotoRequest request, String path, MutableLiveData<Resource<PhotoResponse>> result) {
        // Second cancel check, made after encoding, which can take a long time for large images.
        if (isCancelled) {
            result.postValue(Resource.error("请求已取消", null));
            return;
        }

        Log.d(TAG, "发送API请求: " + path + ", userId=" + request.getUserId());

        // Queued from inside the encoding task; with one thread it starts only after that task has
        // returned.
        executor.execute(() -> {
            // 预先更新缓存的token
            RetrofitClient.updateCachedToken();

            // 记录请求开始时间
            long requestStartTime = System.currentTimeMillis();
            Log.d(TAG, "开始处理请求: " + path + " - " + requestStartTime);

            // Stored before enqueue so cancel() can reach the call while it is in flight.
            currentCall = apiService.processPhoto(path, request);
            // Retrofit on Android delivers these callbacks on the main thread by default;
            // postValue works from there as well.
            currentCall.enqueue(new Callback<PhotoResponse>() {
                @Override
                public void onResponse(Call<PhotoResponse> call, Response<PhotoResponse> response) {
                    long responseTime = System.currentTimeMillis();
                    Log.d(TAG, "请求响应时间: " + path + " - 耗时: " + (responseTime - requestStartTime) + "ms");

                    // A response that arrives after cancel() is reported as cancelled even if the
                    // server succeeded.
                    if (isCancelled) {
                        result.postValue(Resource.error("请求已取消", null));
                        return;
                    }

                    // Success needs a 2xx status with a body and also the body's own isSuccess
                    // flag; a 2xx with no body, such as 204, drops into the error branch and the
                    // default case below.
                    if (response.isSuccessful() && response.body() != null) {
                        Log.d(TAG, "API请求成功: " + path);
                        PhotoResponse photoResponse = response.body();

                        if (photoResponse.isSuccess()) {
                            result.postValue(Resource.success(photoResponse));
                        } else {
                            Log.e(TAG, "业务层面失败: " + photoResponse.getMessage());
                            result.postValue(Resource.error(photoResponse.getMessage(), null));
                        }
                    } else {
                        // 解析错误响应
                        try {
                            String errorMessage;

                            // 记录HTTP错误码和URL
                            int httpCode = response.code();
                            String requestUrl = call.request().url().toString();

                            // Four codes map to fixed messages; any other code is formatted with
                            // the code and body text, so a 502 with body "Bad Gateway" gives
                            // error_http_unknown filled with 502 and that text.
                            switch (httpCode) {
                                case 401:
                                    errorMessage = context.getString(R.string.error_http_unauthorized);
                                    break;
                                case 403:
                                    errorMessage = context.getString(R.string.error_http_forbidden);
                                    break;
                                case 404:
                                    errorMessage = context.getString(R.string.error_http_not_found);
                                    break;
                                case 500:
                                    errorMessage = context.getString(R.string.error_http_server_error);
                                    break;
                                default:
                                    // string() reads the error body stream and can throw
                                    // IOException, which the catch below turns into a generic
                                    // message.
                                    String errorDetail = response.errorBody() != null ?
                                            response.errorBody().string() : context.getString(R.string.error_processing_failed);
                                    errorMessage = context.getString(R.string.error_http_unknown, httpCode, errorDetail);
                                    break;
                            }

                            Log.e(TAG, "HTTP错误: " + httpCode + ", URL: " + requestUrl);
                            result.postValue(Resource.error(errorMessage, null));
                        } catch (IOException e) {
                            Log.e(TAG, "解析错误响应失败", e);
                            result.postValue(Resource.error("处理失败", null));
                        }
                    }
                }

                @Override
                public void onFailure(Call<PhotoResponse> call, Throwable t) {
                    long failureTime = System.currentTimeMillis();
                    Log.e(TAG, "请求失败: " + path + " - 耗时: " + (failureTime - requestStartTime) + "ms - 异常: " + t.getMessage());

                    // isCanceled separates a cancel() from real network failures such as timeouts;
                    // both post an error.
                    if (call.isCanceled()) {
                        Log.d(TAG, "请求已取消");
                        result.postValue(Resource.error("请求已取消", null));
                    } else {
                        Log.e(TAG, "API请求失败: " + path, t);
                        result.postValue(Resource.error("网络错误: " + t.getMessage(), null));
                    }
                }
            });
        });
    }

    /**
     * 取消当前处理
     */
    public void cancel() {
        // The flag is set first so a task still encoding stops at its next check, even when no
        // call exists yet.
        isCancelled = true;
        if (currentCall != null && !currentCall.isCanceled()) {
            currentCall.cancel();
        }
    }

    /**
     * 将图片Uri转换为Base64，优化版本
     * - 图片分辨率限制在4K以内（3840×3840）
     * - 图片大小限制在5MB以内
     */
    private String convertImageToBase64(Context context, Uri imageUri) {
        // Each decode reads a content stream once, so the Uri is reopened for every pass; the
        // finally block closes whatever stream is still referenced.
        InputStream inputStream = null;
        try {
            // 1. 先获取图片尺寸信息，避免直接加载整个图片
            inputStream = context.getContentResolver().openInputStream(imageUri);
            if (inputStream == null) {
                Log.e(TAG, "无法打开图片流");
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, decodeStream fills outWidth and outHeight without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            inputStream.close();

            // 重新打开流获取尺寸
            inputStream = context.getContentResolver().openInputStream(imageUri);
            // For data it cannot decode, outWidth and outHeight come back as -1, so no downsizing
            // is chosen and the full decode below returns null.
            BitmapFactory.decodeStream(inputStream, null, options);
            inputStream.close();

            // 计算图片原始尺寸
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            Log.d(TAG, "原始图片尺寸: " + originalWidth + "x" + originalHeight);

            // 2. 检查是否需要降低分辨率
            int maxDimension = 3840; // 4K分辨率上限
            // The limit applies to each side alone: 4000x3000 needs downsizing, 3840x3840 does
            // not.
            boolean needsDownsize = originalWidth > maxDimension || originalHeight > maxDimension;

            // 计算采样率
            int inSampleSize = 1;
            if (needsDownsize) {
                // 计算最适合的采样率，确保图片尺寸不超过4K
                inSampleSize = calculateInSampleSize(originalWidth, originalHeight, maxDimension, maxDimension);
                Log.d(TAG, "分辨率超过4K，使用采样率: " + inSampleSize + " 降低分辨率");
            }

            // 3. 根据计算出的采样率加载缩小的图片
            try {
                BitmapFactory.Options loadOptions = new BitmapFactory.Options();
                // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha; a 3840x2880 image
                // then needs about 22 MB instead of 44 MB.
                loadOptions.inPreferredConfig = Bitmap.Config.RGB_565; // 使用更低内存的配置
                if (needsDownsize) {
                    loadOptions.inSampleSize = inSampleSize;
                }

                inputStream = context.getContentResolver().openInputStream(imageUri);
                Bitmap bitmap = null;
                boolean decodeSuccess = false;

                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, loadOptions);
                    decodeSuccess = (bitmap != null);
                    inputStream.close();

                    if (!decodeSuccess) {
                        // A null bitmap is turned into OutOfMemoryError so that a failed decode
                        // goes through the same retry as a real out-of-memory error.
                        throw new OutOfMemoryError("直接解码失败，尝试更激进的采样");
                    }
                } catch (OutOfMemoryError oom) {
                    Log.w(TAG, "直接解码OOM，尝试更激进的降采样", oom);

                    // 关闭之前的流
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                            // 忽略
                        }
                        inputStream = null;
                    }

                    // 增加采样率，然后再试一次
                    loadOptions.inSampleSize = inSampleSize * 2;  // 采样率翻倍
                    loadOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                    Log.d(TAG, "OOM后使用更大采样率: " + loadOptions.inSampleSize);

                    inputStream = context.getContentResolver().openInputStream(imageUri);
                    // If this retry also fails, a null bitmap returns null below and another
                    // out-of-memory error reaches the catch further down.
                    bitmap = BitmapFactory.decodeStream(inputStream, null, loadOptions);
                    inputStream.close();
                }

                if (bitmap == null) {
                    Log.e(TAG, "无法解码图片");
                    return null;
                }

                // 检查最终图片尺寸
                if (bitmap.getWidth() > maxDimension || bitmap.getHeight() > maxDimension) {
                    Log.d(TAG, "解码后图片尺寸仍超过4K，进行缩放处理");
                    // 计算缩放比例
                    float scale = Math.min((float)maxDimension / bitmap.getWidth(),
                            (float)maxDimension / bitmap.getHeight());
                    int targetWidth = Math.round(bitmap.getWidth() * scale);
                    int targetHeight = Math.round(bitmap.getHeight() * scale);

                    Log.d(TAG, "缩放图片至: " + targetWidth + "x" + targetHeight + ", 缩放比例: " + scale);

                    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
                    // createScaledBitmap may return the same object when the size is unchanged, so
                    // the source is recycled only when a new bitmap was made.
                    if (scaledBitmap != bitmap) {
                        bitmap.recycle();
                        bitmap = scaledBitmap;
                    }
                }

                Log.d(TAG, "成功加载图片，尺寸: " + bitmap.getWidth() + "x" + bitmap.getHeight());

                // 4. 压缩图片大小至5MB以内
                final int MAX_SIZE = 5 * 1024 * 1024; // 5MB
                byte[] compressedData = compressImageToMaxSize(bitmap, MAX_SIZE);
                bitmap.recycle();

                // The array is never null here; a length of 0 means no JPEG bytes were written.
                if (compressedData == null || compressedData.length == 0) {
                    Log.e(TAG, "压缩图片失败");
                    return null;
                }

                Log.d(TAG, "成功压缩图片，压缩后大小: " + compressedData.length + " 字节");

                // 转换为Base64 - 监控Base64转换结果大小
                String base64Data = Base64.encodeToString(compressedData, Base64.DEFAULT);
                int base64Size = base64Data.length();
                Log.d(TAG, "Base64编码后大小: " + base64Size + " 字符 (约 " +
                        (base64Size / 1024) + " KB)");

                // The prefix declares JPEG, matching the format compressImageToMaxSize writes.
                return "data:image/jpeg;base64," + base64Data;

            } catch (FileNotFoundException e) {
                Log.e(TAG, "找不到文件", e);
                return null;
            } catch (IOException e) {
                Log.e(TAG, "IO异常", e);
                return null;
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "内存不足", e);
                System.gc(); // 尝试回收内存
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "找不到文件", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IO异常", e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "内存不足", e);
            System.gc(); // 尝试回收内存
            return null;
        } finally {
            // 确保流被关闭
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // 忽略
                }
            }
        }
    }

    /**
     * 计算最合适的采样率
     */
    private int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Returns a power of two, doubling it while both half-sides divided by it stay at least
        // the limit; 20000x16000 gives 1, then 2, then 4, because 10000/4 is 2500, below 3840, so
        // it decodes to 5000x4000.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // 计算最小采样率，确保宽高都不超过请求的尺寸
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * 压缩图片到指定大小以内
     * 返回压缩后的字节数组，确保小于maxSize
     */
    private byte[] compressImageToMaxSize(Bitmap bitmap, int maxSize) {
        // 失败时降级压缩策略

        // 目标质量开始值
        int quality = 100;

        // 确保分辨率不超过4K（双重检查）
        int maxDimension = 3840; // 4K分辨率

        // 检查是否需要缩放分辨率
        Bitmap workingBitmap = bitmap;
        // convertImageToBase64 has normally already scaled each side to within 3840, so from there
        // this branch is not expected to run.
        boolean needsDownsize = bitmap.getWidth() > maxDimension || bitmap.getHeight() > maxDimension;

        if (needsDownsize) {
            Log.d(TAG, "压缩前检测到分辨率超过4K: " + bitmap.getWidth() + "x" + bitmap.getHeight());

            // 计算缩放比例
            float scale = Math.min((float)maxDimension / bitmap.getWidth(),
                    (float)maxDimension / bitmap.getHeight());
            int targetWidth = Math.round(bitmap.getWidth() * scale);
            int targetHeight = Math.round(bitmap.getHeight() * scale);

            Log.d(TAG, "缩放图片以符合4K限制: " + targetWidth + "x" + targetHeight + ", 缩放比例: " + scale);

            workingBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
            // 如果创建了新的位图，稍后需要回收
            if (workingBitmap != bitmap) {
                // This recycles the caller's bitmap, which then must not be drawn again.
                bitmap.recycle(); // 只有在创建了新位图时才回收原始位图
            }
        }

        // 测试质量时的目标大小(让压缩有缓冲空间)
        int targetSize = (int)(maxSize * 0.75); // 降低到75%，提供足够缓冲空间

        // 创建输出流测试初始质量
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();

        // 以100%质量压缩第一遍
        workingBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        // 检查第一遍压缩结果
        if (baos.size() > targetSize) {
            // 计算需要的压缩比例
            float ratio = (float) targetSize / baos.size();

            // 按比例选择起始质量
            quality = Math.max(5, (int)(100 * ratio)); // 直接从100%开始缩小

            Log.d(TAG, "首次压缩后需要进一步压缩，比例: " + ratio +
                    ", 大小: " + baos.size() + " -> 目标: " + targetSize +
                    ", 调整质量: 100 -> " + quality +
                    ", 分辨率: " + workingBitmap.getWidth() + "x" + workingBitmap.getHeight());

            // 逐步压缩，每次减少5点
            while (baos.size() > targetSize && quality > 5) {
                baos.reset();

                // 尝试当前质量压缩
                workingBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                // 每次降低5点，直到满足要求
                if (baos.size() > targetSize && quality > 5) {
                    quality -= 5;
                } else {
                    // 满足条件，记录结果并跳出
                    Log.d(TAG, "压缩成功，质量: " + quality +
                            ", 大小: " + baos.size() + " 字节" +
                            ", 分辨率: " + workingBitmap.getWidth() + "x" + workingBitmap.getHeight());
                    break;
                }
            }

            // 如果压缩到质量下限后，大小仍然超过限制
            if (baos.size() > targetSize) {
                Log.d(TAG, "质量压缩达到最低限制后仍然太大，尝试缩小尺寸");

                // 计算需要的缩放比例
                float scaleRatio = Math.min(1.0f,
                        (float)Math.sqrt((double)targetSize / baos.size()));

                int newWidth = Math.max(1, (int)(workingBitmap.getWidth() * scaleRatio));
                int newHeight = Math.max(1, (int)(workingBitmap.getHeight() * scaleRatio));

                Log.d(TAG, "缩放图片: " + workingBitmap.getWidth() + "x" + workingBitmap.getHeight() +
                        " -> " + newWidth + "x" + newHeight + ", 缩放因子: " + scaleRatio);

                Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                        workingBitmap, newWidth, newHeight, true);

                // 重置输出流并用较高质量再次尝试
                baos.reset();
                // Starts from the quality left by the loop plus 10, capped at 90; a quality left
                // at 1 gives 11.
                quality = Math.min(90, quality + 10); // 稍微提高质量
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                // 如果之前创建了新的位图，现在可以回收
                if (workingBitmap != bitmap) {
                    workingBitmap.recycle();
                }

                Log.d(TAG, "缩放并压缩后，质量: " + quality +
                        ", 大小: " + baos.size() + " 字节" +
                        ", 分辨率: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());

                // 如果这次还是太大，再尝试一次更激进的缩放
                if (baos.size() > targetSize) {
                    baos.reset();
                    // 将分辨率降为原来的一半
                    Bitmap smallerBitmap = Bitmap.createScaledBitmap(
                            scaledBitmap,
                            Math.max(1, scaledBitmap.getWidth() / 2),
                            Math.max(1, scaledBitmap.getHeight() / 2),
                            true);

                    if (scaledBitmap != bitmap) {
                        scaledBitmap.recycle();
                    }

                    scaledBitmap = smallerBitmap;
                    // 用适中质量压缩
                    quality = 50;
                    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);

                    Log.d(TAG, "最终压缩: 质量=" + quality +
                            ", 大小=" + baos.size() + " 字节" +
                            ", 分辨率: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
                }

                // 最终使用的位图，稍后回收
                workingBitmap = scaledBitmap;
            }
        } else {
            // 一次压缩就成功了
            Log.d(TAG, "首次压缩成功，质量: " + quality +
                    ", 大小: " + baos.size() + " 字节" +
                    ", 分辨率: " + workingBitmap.getWidth() + "x" + workingBitmap.getHeight());

            // 如果之前创建了新的位图，现在可以回收
            if (needsDownsize && workingBitmap != bitmap) {
                workingBitmap.recycle();
            }
        }
        // 确保资源被释放
        if (workingBitmap != bitmap && !workingBitmap.isRecycled()) {
            workingBitmap.recycle();
        }
        // toByteArray always returns a new array holding whatever the last compress wrote.
        return baos.toByteArray();
    }

    /**
     * 从输入流读取所有字节
     */
    private byte[] readBytes(InputStream inputStream) throws IOException {
        // Reads in 1 MB chunks until read returns -1 and leaves the stream open, so the caller
        // must close it.
        java.io.ByteArrayOutputStream byteBuffer = new java.io.ByteArrayOutputStream();
        int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }
}
