package com.pritelix.relens.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import com.pritelix.relens.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

/**
 * Binding of fragment_change_age, created by com.pritelix.relens.DataBinderMapperImpl. The layout
 * binds no expressions, so executeBindings has nothing to write.
 */
public class FragmentChangeAgeBindingImpl extends FragmentChangeAgeBinding {
  /**
   * Maps each view id to its slot in the array mapBindings returns; slot 0 is the root.
   */
  @Nullable
  private static final SparseIntArray sViewsWithIds;

  static {
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.btnSave, 1);
    sViewsWithIds.put(R.id.chip10, 2);
    sViewsWithIds.put(R.id.chip20, 3);
    sViewsWithIds.put(R.id.chip30, 4);
    sViewsWithIds.put(R.id.chip40, 5);
    sViewsWithIds.put(R.id.chip50, 6);
    sViewsWithIds.put(R.id.chip60, 7);
    sViewsWithIds.put(R.id.chip70, 8);
    sViewsWithIds.put(R.id.chip80, 9);
    sViewsWithIds.put(R.id.chipNone, 10);
    sViewsWithIds.put(R.id.imageView, 11);
    sViewsWithIds.put(R.id.loadingContainer, 12);
    sViewsWithIds.put(R.id.toolbar, 13);
  }

  @NonNull
  private final ConstraintLayout mboundView0;

  /**
   * All bits set until the first executeBindings, as in generated bindings.
   */
  private long mDirtyFlags = 0xffffffffffffffffL;

  public FragmentChangeAgeBindingImpl(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 14, null, sViewsWithIds));
  }

  private FragmentChangeAgeBindingImpl(DataBindingComponent bindingComponent, View root,
      Object[] bindings) {
    super(bindingComponent, root, 0,
        (MaterialButton) bindings[1],
        (Chip) bindings[2],
        (Chip) bindings[3],
        (Chip) bindings[4],
        (Chip) bindings[5],
        (Chip) bindings[6],
        (Chip) bindings[7],
        (Chip) bindings[8],
        (Chip) bindings[9],
        (Chip) bindings[10],
        (ImageView) bindings[11],
        (FrameLayout) bindings[12],
        (MaterialToolbar) bindings[13]);
    this.mboundView0 = (ConstraintLayout) bindings[0];
    // The "layout/..." tag has served the mapper; the root now carries the binding instead.
    this.mboundView0.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized (this) {
      mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized (this) {
      return mDirtyFlags != 0;
    }
  }

  /**
   * The layout has no variables, so no variable id is accepted.
   */
  @Override
  public boolean setVariable(int variableId, @Nullable Object variable) {
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    synchronized (this) {
      mDirtyFlags = 0;
    }
  }
}
