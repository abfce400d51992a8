/*
 * Turns one- and two-finger gestures on an ImageView into a single Matrix that the view draws
 * with: one finger drags, and two fingers pinch-scale and twist about their starting midpoint.
 * Each gesture begins from a snapshot (savedMatrix) taken when the first finger goes down or when
 * a far-enough second finger lands. Each drag or pinch move rebuilds the matrix from that snapshot
 * plus the total change since then, so errors do not pile up from move to move. After every move
 * the scale is held between 0.5 and 3.0 about the view centre, and the matrix is pushed to the
 * view. Scale, rotation and translation are then read back from the matrix into fields for the
 * listener and the getters. resetTransformation and setTransformation set the matrix from outside,
 * and an exception inside onTouch falls back to a reset.
 */
package com.pritelix.relens.ui.photo;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 改进版的人像图片触摸处理器
 * 负责处理人像图片的缩放、旋转、平移操作，并确保图片始终可见
 */
public class ImprovedPortraitTouchHandler implements View.OnTouchListener {

    /**
     * Gesture modes: NONE between gestures, DRAG after the first finger goes down, and ZOOM once a
     * second finger lands more than 10 px from the first.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    
    // 触摸点移动阈值，防止微小移动被误判为拖动
    private static final float TOUCH_THRESHOLD = 3.0f;

    private int mode = NONE;

    // 这些变量作为中间状态使用，实际操作以matrix为主
    private float scale = 1f;
    /**
     * Rotation is in degrees. Like the other mirrored values, it is read back from the matrix
     * after a move, or set by resetTransformation or setTransformation.
     */
    private float rotation = 0f;
    private float translateX = 0f;
    private float translateY = 0f;

    /**
     * Finger position at ACTION_DOWN; every drag offset is measured from here, not from the
     * previous move.
     */
    private float startX = 0f;
    private float startY = 0f;
    /**
     * Finger spacing and angle in degrees when the pinch began; the pinch scale is a ratio against
     * oldDist and the twist a difference against oldRotation. Both also serve as fallback results
     * in spacing() and rotation() when fewer than two pointers are reported.
     */
    private float oldDist = 1f;
    private float oldRotation = 0f;
    /**
     * Midpoint of the two fingers at pinch start; it stays fixed as the pivot for the whole pinch.
     */
    private final PointF mid = new PointF();

    // 图像变换矩阵 - 所有变换应用到此矩阵
    private final Matrix matrix = new Matrix();
    // 保存开始拖拽时的矩阵
    private final Matrix savedMatrix = new Matrix();
    // 当前矩阵状态
    private final Matrix currentMatrix = new Matrix();
    // 标记是否已经开始移动
    private boolean isMoving = false;

    // 边界限制常量
    private static final float MIN_SCALE = 0.5f;
    /**
     * Bounds on the scale read from the matrix, enforced after every move by rescaling about the
     * view centre.
     */
    private static final float MAX_SCALE = 3.0f;
    // 确保图片不会完全移出视图，保留10%的边距
    private static final float EDGE_SAFETY_MARGIN = 0.1f;
    // 图片最小可见部分百分比（防止图像完全消失）
    private static final float MIN_VISIBLE_PORTION = 0.4f;

    private final ImageView targetView;
    private final TransformationListener listener;

    /**
     * Called with the mirrored values after each move, after resetTransformation and after
     * applyTransformation; setTransformation does not call it.
     */
    public interface TransformationListener {
        void onTransformationChanged(float scale, float rotation, float translateX, float translateY);
    }

    /**
     * 构造函数
     *
     * @param targetView 目标图像视图
     * @param listener 变换监听器
     */
    public ImprovedPortraitTouchHandler(ImageView targetView, TransformationListener listener) {
        this.targetView = targetView;
        this.listener = listener;
        matrix.reset();
        currentMatrix.reset();
        // setImageMatrix only takes effect with the MATRIX scale type; with the other types the
        // view computes its own matrix.
        targetView.setScaleType(ImageView.ScaleType.MATRIX); // 使用MATRIX
        targetView.setImageMatrix(matrix);
    }

    /**
     * 重置图像到初始状态
     */
    public void resetTransformation() {
        scale = 1f;
        rotation = 0f;
        translateX = 0f;
        translateY = 0f;
        matrix.reset();
        currentMatrix.reset();
        savedMatrix.reset();
        
        // 设置图像居中
        int viewWidth = targetView.getWidth();
        int viewHeight = targetView.getHeight();
        // The view measures 0 by 0 before layout, so centring is skipped then and the matrix stays
        // identity, with the image at the top-left corner.
        if (viewWidth > 0 && viewHeight > 0) {
            Drawable drawable = targetView.getDrawable();
            if (drawable != null) {
                int drawableWidth = drawable.getIntrinsicWidth();
                int drawableHeight = drawable.getIntrinsicHeight();
                
                // 计算居中位置
                float dx = (viewWidth - drawableWidth) / 2f;
                float dy = (viewHeight - drawableHeight) / 2f;
                
                matrix.postTranslate(dx, dy);
                translateX = dx;
                translateY = dy;
                
                Log.d("PortraitTouch", String.format(
                        "图像居中: 视图尺寸=%dx%d, 图像尺寸=%dx%d, 平移=(%f,%f)",
                        viewWidth, viewHeight, drawableWidth, drawableHeight, dx, dy));
            }
        }
        
        targetView.setImageMatrix(matrix);
        targetView.invalidate();
        
        if (listener != null) {
            listener.onTransformationChanged(scale, rotation, translateX, translateY);
        }
    }

    /**
     * 根据给定的变换参数设置图像变换
     *
     * @param scale 缩放比例
     * @param rotation 旋转角度
     * @param translateX X轴平移
     * @param translateY Y轴平移
     */
    public void setTransformation(float scale, float rotation, float translateX, float translateY) {
        // The matrix is rebuilt from these values: scale and rotation about the view centre, then
        // the translation is added on top.
        this.scale = scale;
        this.rotation = rotation;
        this.translateX = translateX;
        this.translateY = translateY;
        
        // 重置矩阵并重新应用变换
        matrix.reset();
        
        int viewWidth = targetView.getWidth();
        int viewHeight = targetView.getHeight();
        // Example: a 1000x800 view gives a pivot of (500, 400). At scale 2 the pivot stays put and
        // the point (600, 400) moves to (700, 400), before the final translation is added.
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        
        // 将图像设置于中心点
        matrix.postTranslate(-centerX, -centerY); // 移至中心
        
        // 应用缩放
        matrix.postScale(scale, scale);
        
        // 应用旋转
        matrix.postRotate(rotation);
        
        // 移回中心点
        matrix.postTranslate(centerX, centerY);
        
        // 应用平移
        matrix.postTranslate(translateX, translateY);
        
        // 应用矩阵到图像视图
        targetView.setImageMatrix(matrix);
        targetView.invalidate();
    }

    /**
     * Same composition as setTransformation, but it also notifies the listener;
     * ensureCompletelyVisible calls it after adjusting the fields.
     */
    private void applyTransformation() {
        // 重置矩阵
        matrix.reset();
        
        int viewWidth = targetView.getWidth();
        int viewHeight = targetView.getHeight();
        float centerX = viewWidth / 2f;
        float centerY = viewHeight / 2f;
        
        // 先移到图像中心点
        matrix.postTranslate(-centerX, -centerY);
        
        // 应用缩放和旋转变换
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        
        // 移回原位置并应用平移
        matrix.postTranslate(centerX, centerY);
        matrix.postTranslate(translateX, translateY);
        
        // 更新图像视图
        targetView.setImageMatrix(matrix);
        targetView.invalidate();
        
        if (listener != null) {
            listener.onTransformationChanged(scale, rotation, translateX, translateY);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false reports the event as not consumed when the touched view is not an
        // ImageView.
        if (!(v instanceof ImageView)) return false;

        ImageView view = (ImageView) v;
        view.setScaleType(ImageView.ScaleType.MATRIX); // 使用MATRIX
        
        try {
            int viewWidth = v.getWidth();
            int viewHeight = v.getHeight();

            // 检查标签以允许触摸操作
            if (v.getTag() != null && v.getTag() instanceof Boolean) {
                boolean allowTouch = (Boolean) v.getTag();
                if (!allowTouch) {
                    return false;
                }
            }

            // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN and POINTER_UP match
            // whichever finger caused them.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // 保存当前矩阵
                    savedMatrix.set(matrix);
                    startX = event.getX();
                    startY = event.getY();
                    mode = DRAG;
                    isMoving = false; // 重置移动标志
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // The pinch only starts if the fingers are more than 10 px apart, which keeps
                    // the later divisor oldDist above 10. Otherwise the mode stays DRAG.
                    oldDist = spacing(event);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, event);
                        oldRotation = rotation(event);
                        mode = ZOOM;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        // 计算移动距离
                        float dx = event.getX() - startX;
                        float dy = event.getY() - startY;
                        
                        // 如果移动距离很小，忽略这次移动并返回true以接收后续的ACTION_MOVE
                        if (!isMoving && (dx * dx + dy * dy) < (TOUCH_THRESHOLD * TOUCH_THRESHOLD)) {
                            return true;
                        }
                        
                        isMoving = true; // 标记为已移动
                        
                        // 直接修改矩阵，不使用其他变量
                        matrix.set(savedMatrix);
                        matrix.postTranslate(dx, dy);
                        
                        // 提取变换参数用于同步变量
                        float[] values = new float[9];
                        matrix.getValues(values);
                        translateX = values[Matrix.MTRANS_X];
                        translateY = values[Matrix.MTRANS_Y];
                    } else if (mode == ZOOM) {
                        float newDist = spacing(event);
                        float newRotation = rotation(event);
                        
                        // Moves with the fingers within 10 px of each other are skipped, and the
                        // matrix keeps its last value.
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            
                            // 计算缩放和旋转
                            float scaleChange = newDist / oldDist;
                            float rotationChange = newRotation - oldRotation;
                            
                            // 应用缩放和旋转
                            matrix.postScale(scaleChange, scaleChange, mid.x, mid.y);
                            matrix.postRotate(rotationChange, mid.x, mid.y);
                            
                            // 提取变换参数用于同步变量; with a rotation in the matrix, MSCALE_X is
                            // scale times cosine, so scale and angle are read from both columns.
                            float[] values = new float[9];
                            matrix.getValues(values);
                            // Example: scale 2 rotated by 90° gives MSCALE_X = 0 and MSKEW_Y = 2,
                            // so hypot is 2 and atan2 gives 90°.
                            scale = (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
                            
                            // rotationChange is the total since the pinch began, so the angle is
                            // taken from the matrix rather than added up on every move.
                            rotation = (float) Math.toDegrees(
                                    Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
                            
                            translateX = values[Matrix.MTRANS_X];
                            translateY = values[Matrix.MTRANS_Y];
                        }
                    }
                    
                    // 确保图像不会超出合理范围
                    float[] values2 = new float[9];
                    matrix.getValues(values2);
                    // The clamp runs on every move in any mode, reading the scale from the matrix
                    // itself rather than from the field.
                    float currentScale = (float) Math.hypot(values2[Matrix.MSCALE_X], values2[Matrix.MSKEW_Y]);
                    
                    // 限制缩放范围
                    if (currentScale < MIN_SCALE) {
                        // Example: a scale of 4 gives a correction of 0.75, bringing it to 3. The
                        // pivot is the view centre, not the pinch midpoint, so the rescale also
                        // shifts the image.
                        float scaleCorrection = MIN_SCALE / currentScale;
                        matrix.postScale(scaleCorrection, scaleCorrection, viewWidth / 2, viewHeight / 2);
                        scale = MIN_SCALE;
                    } else if (currentScale > MAX_SCALE) {
                        float scaleCorrection = MAX_SCALE / currentScale;
                        matrix.postScale(scaleCorrection, scaleCorrection, viewWidth / 2, viewHeight / 2);
                        scale = MAX_SCALE;
                    }
                    
                    // 直接应用矩阵，不调用ensureCompletelyVisible
                    // 这里我们只需要确保矩阵是有效的
                    targetView.setImageMatrix(matrix);
                    targetView.invalidate();
                    
                    // 更新变换参数
                    matrix.getValues(values2);
                    translateX = values2[Matrix.MTRANS_X];
                    translateY = values2[Matrix.MTRANS_Y];
                    
                    // 触发变换更新
                    if (listener != null) {
                        listener.onTransformationChanged(scale, rotation, translateX, translateY);
                    }
                    break;

                // Lifting any finger ends the gesture. Moving the remaining finger of a pinch then
                // neither drags nor zooms; it only reruns the clamp and the listener until a new
                // ACTION_DOWN.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    // 保存当前状态
                    currentMatrix.set(matrix);
                    break;
            }
            
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PortraitTouch", "触摸处理异常: " + e.getMessage());
            
            // 不使用ensureCompletelyVisible，直接重置变换
            try {
                resetTransformation();
            } catch (Exception ex) {
                Log.e("PortraitTouch", "重置变换失败: " + ex.getMessage());
            }
            
            return false;
        }
    }

    private float spacing(MotionEvent event) {
        // With fewer than two pointers, the start spacing is returned, so its ratio against
        // oldDist is 1.
        if (event.getPointerCount() < 2) return oldDist;
        try {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        } catch (Exception e) {
            return oldDist;
        }
    }

    @SuppressWarnings("unused")
    private float spacing(float x, float y, float endX, float endY) {
        float dx = x - endX;
        float dy = y - endY;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private float rotation(MotionEvent event) {
        // Angle of the line from finger 1 to finger 0, in degrees from -180 to 180; with fewer
        // than two pointers the start angle is returned.
        if (event.getPointerCount() < 2) return oldRotation;
        try {
            double dx = event.getX(0) - event.getX(1);
            double dy = event.getY(0) - event.getY(1);
            return (float) Math.toDegrees(Math.atan2(dy, dx));
        } catch (Exception e) {
            return oldRotation;
        }
    }

    private void midPoint(PointF point, MotionEvent event) {
        // With fewer than two pointers, the previous midpoint is kept.
        if (event.getPointerCount() < 2) return;
        try {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);
            point.set(x / 2f, y / 2f);
        } catch (Exception e) {
            // 获取触摸点失败时保留原中点
        }
    }

    public float getScale() {
        return scale;
    }

    public float getRotation() {
        return rotation;
    }

    public float getTranslateX() {
        return translateX;
    }

    public float getTranslateY() {
        return translateY;
    }

    /**
     * 确保图像处于可见范围内，允许图像的绝大部分超出边界
     */
    private void ensureVisibilityConstraints(int viewWidth, int viewHeight) {
        // 确保图片至少有40%可见
        float drawnWidth = viewWidth * scale;
        float drawnHeight = viewHeight * scale;
        
        // 计算最大平移（允许60%的图片移出屏幕）
        float maxTranslateX = (drawnWidth - drawnWidth * MIN_VISIBLE_PORTION) / 2;
        // Sizes come from the view times scale, not from the drawable. Example: a view width of
        // 1000 at scale 1 gives (1000 − 400) / 2 = 300, so translateX is held within ±300.
        float maxTranslateY = (drawnHeight - drawnHeight * MIN_VISIBLE_PORTION) / 2;
        
        // 应用边界约束
        translateX = clamp(translateX, -maxTranslateX, maxTranslateX);
        translateY = clamp(translateY, -maxTranslateY, maxTranslateY);
    }
    
    /**
     * 检查图像是否仍有部分处于视图范围内
     */
    private boolean isImageVisible(int viewWidth, int viewHeight) {
        // 计算图像边界
        float scaledWidth = viewWidth * scale;
        float scaledHeight = viewHeight * scale;
        
        // The image is modelled as centred on (translateX, translateY) with the view's size times
        // scale. It counts as visible if any part overlaps the view.
        float left = translateX - scaledWidth / 2;
        float right = translateX + scaledWidth / 2;
        float top = translateY - scaledHeight / 2;
        float bottom = translateY + scaledHeight / 2;
        
        // 检查图像是否完全超出视图
        if (right < 0 || left > viewWidth || bottom < 0 || top > viewHeight) {
            return false;
        }
        return true;
    }
    
    /**
     * 确保图像处于可见状态，不会完全消失
     */
    private void ensureCompletelyVisible(int viewWidth, int viewHeight) {
        // 首先确保变换限制
        ensureVisibilityConstraints(viewWidth, viewHeight);
        
        // 然后检查图像是否真的可见
        if (!isImageVisible(viewWidth, viewHeight)) {
            // 重置图像位置到视图中心
            translateX = 0;
            // When no part overlaps, the translation goes to 0 and the scale shrinks by a fifth,
            // not below MIN_SCALE; the rotation stays. Example: 0.6 becomes 0.5, not 0.48.
            translateY = 0;
            // 保留旋转，并适当缩小
            scale = Math.max(MIN_SCALE, scale * 0.8f);
            
            Log.d("PortraitTouch", "检测到图像不可见，已重置位置");
        }
        
        // 应用所有变换
        applyTransformation();
    }
    
    private float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * 获取最新的变换矩阵，用于外部处理
     * @return 当前的变换矩阵
     */
    public Matrix getTransformationMatrix() {
        // A new Matrix is filled from the nine values, so later gestures do not change what the
        // caller holds.
        Matrix result = new Matrix();
        
        // 获取当前矩阵的完整状态
        float[] values = new float[9];
        matrix.getValues(values);
        
        // 将完整矩阵应用到结果矩阵
        result.setValues(values);
        
        Log.d("PortraitTouch", String.format("获取变换矩阵: MSCALE_X=%.2f, MSKEW_X=%.2f, MTRANS_X=%.2f, MSKEW_Y=%.2f, MSCALE_Y=%.2f, MTRANS_Y=%.2f",
                values[Matrix.MSCALE_X], values[Matrix.MSKEW_X], values[Matrix.MTRANS_X],
                values[Matrix.MSKEW_Y], values[Matrix.MSCALE_Y], values[Matrix.MTRANS_Y]));
        
        return result;
    }
    
    /**
     * 获取适合ImageView显示的矩阵
     * @return 适合显示的矩阵
     */
    public Matrix getDisplayMatrix() {
        // 返回当前矩阵的副本
        Matrix displayMatrix = new Matrix();
        // Gives the same content as getTransformationMatrix, without the log line.
        displayMatrix.set(matrix);
        return displayMatrix;
    }
}
