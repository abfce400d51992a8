/*
 * Turns one-finger drags and two-finger pinches on an ImageView into a scale factor, a rotation in
 * degrees and a pixel translation, then rebuilds the view's image matrix from those four values
 * after every change. Touch events go through onTouch, which updates the fields step by step and
 * calls applyTransformation. setTransformation and resetTransformation write the same fields
 * directly. A portrait bitmap and a flag can limit which touches start a gesture by testing the
 * alpha of the pixel under the finger. Nothing is drawn until the view has a nonzero size, and the
 * listener hears of each matrix that is applied.
 */
package com.pritelix.relens.ui.photo;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 人像PNG变换处理类
 * 处理单个PNG图片的拖拽、缩放、旋转变换
 */
public class PortraitTransformHandler implements View.OnTouchListener {
    private static final String TAG = "PortraitTouch";
    
    // 变换参数
    private float scaleFactor = 1.0f;
    /**
     * Degrees, applied about the view centre after scaling; pinches keep adding to it with no
     * wrapping, so it can go past 360.
     */
    private float rotation = 0f;
    /**
     * View pixels, applied last in the matrix, so a drag moves the image by exactly the finger's
     * travel at any scale or rotation.
     */
    private float translateX = 0f;
    private float translateY = 0f;
    
    // 触摸状态追踪
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * View coordinates of the tracked pointer at the previous handled event; each drag step moves
     * by the difference from these.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Despite the name, this and initialAngle are replaced on every pinch move, so each move
     * applies only the change since the previous event.
     */
    private float initialDistance = 0f;
    private float initialAngle = 0f;
    private boolean isMultiTouch = false;
    
    // 缩放限制
    private static final float MIN_SCALE = 0.1f;
    /**
     * These bounds are enforced only during pinch gestures; setTransformation stores any scale it
     * is given.
     */
    private static final float MAX_SCALE = 3.0f;
    
    private final ImageView imageView;
    private final TransformationListener listener;
    
    // 人像位图用于碰撞检测
    private Bitmap portraitBitmap;
    /**
     * While false, isTouchOnPortrait accepts every touch whatever the bitmap holds.
     */
    private boolean touchOnPortraitOnly = false;
    
    
    /**
     * 变换监听器接口
     */
    public interface TransformationListener {
        /**
         * Receives the user-controlled values, not the final matrix, each time applyTransformation
         * sets a matrix on the view.
         */
        void onTransformationChanged(float scale, float rotation, float translateX, float translateY);
    }
    
    public PortraitTransformHandler(ImageView imageView, TransformationListener listener) {
        this.imageView = imageView;
        this.listener = listener;
        // The MATRIX scale type is what lets setImageMatrix control drawing; the initial reset
        // shows nothing if the view is not yet laid out, because applyTransformation then returns
        // early.
        this.imageView.setScaleType(ImageView.ScaleType.MATRIX);
        resetTransformation();
    }
    
    /**
     * 设置人像位图用于碰撞检测
     */
    public void setPortraitBitmap(Bitmap bitmap) {
        // The bitmap must be non-null, since its size is read for the log; hit tests index it with
        // drawable pixel coordinates.
        this.portraitBitmap = bitmap;
        Log.d(TAG, "设置人像位图用于碰撞检测: " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
    
    /**
     * 设置是否只在人像区域响应触摸
     */
    public void setTouchOnPortraitOnly(boolean touchOnPortraitOnly) {
        this.touchOnPortraitOnly = touchOnPortraitOnly;
        Log.d(TAG, "设置只在人像区域响应触摸: " + touchOnPortraitOnly);
    }
    
    /**
     * 重置变换
     */
    public void resetTransformation() {
        // Resets to identity values; the listener is notified only if the view already has a size.
        scaleFactor = 1.0f;
        rotation = 0f;
        translateX = 0f;
        translateY = 0f;
        applyTransformation();
    }
    
    /**
     * 设置变换参数
     */
    public void setTransformation(float scale, float rotation, float translateX, float translateY) {
        this.scaleFactor = scale;
        this.rotation = rotation;
        this.translateX = translateX;
        this.translateY = translateY;
        applyTransformation();
        
        Log.d(TAG, String.format("变换设置: 缩放=%.2f, 旋转=%.2f°, 平移=(%.1f,%.1f)", 
            scale, rotation, translateX, translateY));
    }
    
    /**
     * 应用变换到ImageView
     */
    private void applyTransformation() {
        // A new matrix is built from scratch each time, so the result depends only on the four
        // fields and the current view and drawable sizes.
        Matrix matrix = new Matrix();
        
        // 获取ImageView和图片尺寸
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        
        // Before layout the size is zero; the fields keep their values and the listener is not
        // called, so a later call is needed to show them.
        if (viewWidth == 0 || viewHeight == 0) {
            return; // ImageView还没有布局完成
        }
        
        // 计算基础缩放以适应ImageView
        float imageWidth = imageView.getDrawable().getIntrinsicWidth();
        float imageHeight = imageView.getDrawable().getIntrinsicHeight();
        // Fit-inside scale. Example: a 1000x800 view and a 500x400 drawable give min(2, 2) = 2.
        float baseScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        
        // 应用变换参数
        float centerX = viewWidth / 2f;
        // The first translation puts the drawable's centre on this point, so scaling and rotating
        // about it keep the image centred; with the sizes above the shift is (250, 200), the scale
        // is 2 times scaleFactor, and translateX/Y then move the result in view pixels.
        float centerY = viewHeight / 2f;
        
        // 先居中
        matrix.postTranslate((viewWidth - imageWidth) / 2f, (viewHeight - imageHeight) / 2f);
        
        // 应用基础缩放
        matrix.postScale(baseScale * scaleFactor, baseScale * scaleFactor, centerX, centerY);
        
        // 应用旋转
        if (rotation != 0) {
            // Rotating after scaling turns the image about the view centre at its current size.
            matrix.postRotate(rotation, centerX, centerY);
        }
        
        // 应用平移
        matrix.postTranslate(translateX, translateY);
        
        imageView.setImageMatrix(matrix);
        
        if (listener != null) {
            listener.onTransformationChanged(scaleFactor, rotation, translateX, translateY);
        }
    }
    
    /**
     * 计算两点间距离
     */
    private float getDistance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
    
    /**
     * 计算两点间角度
     */
    private float getAngle(MotionEvent event) {
        float dx = event.getX(1) - event.getX(0);
        float dy = event.getY(1) - event.getY(0);
        return (float) Math.toDegrees(Math.atan2(dy, dx));
    }
    
    /**
     * 判断触摸点是否在人像区域内
     */
    private boolean isTouchOnPortrait(float x, float y) {
        if (!touchOnPortraitOnly || portraitBitmap == null) {
            return true; // 如果没有设置只在人像区域响应，或没有人像位图，则总是返回true
        }
        
        try {
            // 将屏幕坐标转换为图像坐标系统
            float[] imagePoint = convertViewToImageCoord(x, y);
            // Rounding means a point at 99.6 tests pixel 100.
            int imageX = Math.round(imagePoint[0]);
            int imageY = Math.round(imagePoint[1]);
            
            // 检查坐标是否在PNG图像范围内
            if (imageX < 0 || imageX >= portraitBitmap.getWidth() || 
                imageY < 0 || imageY >= portraitBitmap.getHeight()) {
                // Points outside the bitmap never start a gesture, including those in empty view
                // space around the image.
                return false;
            }
            
            // 获取该点的像素颜色
            int pixel = portraitBitmap.getPixel(imageX, imageY);
            
            // 检查Alpha通道，如果Alpha大于0表示在人像区域内
            int alpha = (pixel >> 24) & 0xFF;
            
            Log.d(TAG, String.format("触摸点检测: (%.1f, %.1f) -> 图像点 (%.1f, %.1f), Alpha=%d, 是否在人像区域=%b", 
                x, y, imagePoint[0], imagePoint[1], alpha, alpha > 0));
            
            // getPixel returns ARGB, so the top byte is alpha: 0x80FFFFFF yields 128 and counts as
            // a hit, while a fully transparent pixel yields 0 and the touch is declined.
            return alpha > 0;
            
        } catch (Exception e) {
            Log.e(TAG, "人像区域检测错误: " + e.getMessage());
            return true; // 出错时默认允许触摸
        }
    }
    
    /**
     * 将视图坐标转换为图像坐标
     */
    private float[] convertViewToImageCoord(float viewX, float viewY) {
        Matrix inverse = new Matrix();
        // If the matrix cannot be inverted, invert leaves inverse as the identity, so the view
        // coordinates are tested unchanged.
        imageView.getImageMatrix().invert(inverse);
        
        float[] point = new float[]{viewX, viewY};
        inverse.mapPoints(point);
        
        return point;
    }
    
    /**
     * Returns true after the initial check, so once a DOWN is accepted this listener consumes the
     * rest of the gesture.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 预先检测触摸位置（单点触摸时）
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // getAction equals ACTION_DOWN only for the first finger, so only the point where the
            // gesture starts is hit-tested; later fingers are accepted wherever they land.
            if (!isTouchOnPortrait(event.getX(), event.getY())) {
                return false; // 触摸不在人像区域内，返回false让事件传递到底层
            }
        }
        
        int action = event.getActionMasked();
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // The id is stored, not the index, because indexes shift as fingers go down and
                // up.
                activePointerId = event.getPointerId(0);
                isMultiTouch = false;
                Log.d(TAG, "ACTION_DOWN: 开始拖拽模式");
                break;
                
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third or later finger does not reset the baseline; the pinch keeps using
                // pointer indexes 0 and 1.
                if (event.getPointerCount() == 2) {
                    initialDistance = getDistance(event);
                    initialAngle = getAngle(event);
                    isMultiTouch = true;
                    Log.d(TAG, "ACTION_POINTER_DOWN: 开始多指操作模式");
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                // The pointer-count check sends a move to the drag branch whenever the count is
                // not two, even while isMultiTouch is set; no drag happens while two fingers are
                // pinching.
                if (isMultiTouch && event.getPointerCount() == 2) {
                    // 多指操作：缩放和旋转
                    float currentDistance = getDistance(event);
                    float currentAngle = getAngle(event);
                    
                    if (initialDistance > 0) {
                        // 计算缩放
                        float scaleDelta = currentDistance / initialDistance;
                        scaleFactor *= scaleDelta;
                        // Example: a distance going from 200 to 220 pixels gives 1.1, which takes
                        // a scale of 2.9 to 3.19, clamped to 3.0; an angle going from 30 to 40
                        // degrees adds 10.
                        scaleFactor = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scaleFactor));
                        
                        // 计算旋转
                        float angleDelta = currentAngle - initialAngle;
                        rotation += angleDelta;
                        
                        // Re-basing on every move keeps the pinch incremental; without it the
                        // whole ratio since the fingers landed would be applied again on each
                        // move.
                        initialDistance = currentDistance;
                        initialAngle = currentAngle;
                        
                        applyTransformation();
                        Log.d(TAG, String.format("多指操作: 缩放=%.2f, 旋转=%.2f°", scaleFactor, rotation));
                    }
                } else if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                    // 单指拖拽
                    final int pointerIndex = event.findPointerIndex(activePointerId);
                    // The index is -1 when the tracked finger is absent from this event, and the
                    // move is then ignored.
                    if (pointerIndex != -1) {
                        final float x = event.getX(pointerIndex);
                        final float y = event.getY(pointerIndex);
                        
                        final float dx = x - lastTouchX;
                        final float dy = y - lastTouchY;
                        
                        translateX += dx;
                        translateY += dy;
                        
                        lastTouchX = x;
                        // Updating the anchor after each step keeps each delta relative to the
                        // previous event, not to the gesture start.
                        lastTouchY = y;
                        
                        applyTransformation();
                        Log.d(TAG, String.format("拖拽: dx=%.6f, dy=%.6f", dx, dy));
                    }
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                isMultiTouch = false;
                Log.d(TAG, "ACTION_UP: 结束所有触摸操作");
                break;
                
            case MotionEvent.ACTION_POINTER_UP:
                // Gets the index of the lifting finger from the action bits, the same value
                // getActionIndex gives.
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                
                if (pointerId == activePointerId) {
                    // 切换到另一个活动指针
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    lastTouchX = event.getX(newPointerIndex);
                    lastTouchY = event.getY(newPointerIndex);
                    activePointerId = event.getPointerId(newPointerIndex);
                } else {
                    // The active finger moved during the pinch without dragging, so the drag
                    // resumes from where it is now.
                    final int activeIndex = event.findPointerIndex(activePointerId);
                    lastTouchX = event.getX(activeIndex);
                    lastTouchY = event.getY(activeIndex);
                }
                
                // The lifted finger is still counted in this event.
                if (event.getPointerCount() == 3) {
                    // Two fingers remain: they become the pinch baseline, in index order.
                    final int first = pointerIndex == 0 ? 1 : 0;
                    // Example: lifting index 0 pairs 1 and 2, lifting 1 pairs 0 and 2, and lifting
                    // 2 pairs 0 and 1.
                    final int second = pointerIndex == 2 ? 1 : 2;
                    // The same distance and atan2 formulas as getDistance and getAngle, so the
                    // next pinch move continues smoothly with the two remaining fingers.
                    initialDistance = (float) Math.hypot(event.getX(first) - event.getX(second),
                            event.getY(first) - event.getY(second));
                    initialAngle = (float) Math.toDegrees(Math.atan2(event.getY(second) - event.getY(first),
                            event.getX(second) - event.getX(first)));
                }
                if (event.getPointerCount() < 2) {
                    isMultiTouch = false;
                }
                break;
        }
        
        return true;
    }
    
    /**
     * 获取当前变换矩阵
     */
    public Matrix getCurrentTransformMatrix() {
        // Builds the same matrix as applyTransformation without setting it on the view or
        // notifying the listener, so the two must be changed together; before layout it returns an
        // identity matrix.
        Matrix matrix = new Matrix();
        
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        
        if (viewWidth == 0 || viewHeight == 0) {
            return matrix;
        }
        
        float imageWidth = imageView.getDrawable().getIntrinsicWidth();
        float imageHeight = imageView.getDrawable().getIntrinsicHeight();
        float baseScale = Math.min(viewWidth / imageWidth, viewHeight / imageHeight);
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        
        matrix.postTranslate((viewWidth - imageWidth) / 2f, (viewHeight - imageHeight) / 2f);
        matrix.postScale(baseScale * scaleFactor, baseScale * scaleFactor, centerX, centerY);
        if (rotation != 0) {
            matrix.postRotate(rotation, centerX, centerY);
        }
        matrix.postTranslate(translateX, translateY);
        
        return matrix;
    }
    
    // Getters
    public float getScaleFactor() { return scaleFactor; }
    /**
     * These return the user-controlled values, not the base fit scale or the final matrix.
     */
    public float getTranslateX() { return translateX; }
    public float getTranslateY() { return translateY; }
    public float getRotation() { return rotation; }
}
