/*
 * Holds the thirteen views of the change-age screen as final typed fields. The subclass
 * constructor gathers them by id into slots 1 to 13 and casts each one. It then passes them here
 * in that slot order, after which they stay fixed for the binding's life.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.pritelix.relens.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

/**
 * Data binding class of fragment_change_age. The layout declares no variables, so the binding only
 * holds the views; FragmentChangeAgeBindingImpl, created through the data binder mapper, fills
 * them in.
 */
public abstract class FragmentChangeAgeBinding extends ViewDataBinding {
  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final Chip chip10;

  @NonNull
  public final Chip chip20;

  @NonNull
  public final Chip chip30;

  @NonNull
  public final Chip chip40;

  @NonNull
  public final Chip chip50;

  @NonNull
  public final Chip chip60;

  @NonNull
  public final Chip chip70;

  @NonNull
  public final Chip chip80;

  @NonNull
  public final Chip chipNone;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final FrameLayout loadingContainer;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Argument order must match the subclass's slot order, btnSave in slot 1 through toolbar in slot
   * 13, or a view lands in the wrong field or fails its cast. The subclass passes 0 as
   * localFieldCount since the layout observes nothing.
   */
  protected FragmentChangeAgeBinding(@Nullable DataBindingComponent bindingComponent,
      @NonNull View root, int localFieldCount, MaterialButton btnSave, Chip chip10, Chip chip20,
      Chip chip30, Chip chip40, Chip chip50, Chip chip60, Chip chip70, Chip chip80,
      Chip chipNone, ImageView imageView, FrameLayout loadingContainer, MaterialToolbar toolbar) {
    super(bindingComponent, root, localFieldCount);
    this.btnSave = btnSave;
    this.chip10 = chip10;
    this.chip20 = chip20;
    this.chip30 = chip30;
    this.chip40 = chip40;
    this.chip50 = chip50;
    this.chip60 = chip60;
    this.chip70 = chip70;
    this.chip80 = chip80;
    this.chipNone = chipNone;
    this.imageView = imageView;
    this.loadingContainer = loadingContainer;
    this.toolbar = toolbar;
  }

  /**
   * DataBindingUtil inflates the layout and asks the data binder mapper for the binding; the
   * mapper matches the root's tag "layout/fragment_change_age_0".
   */
  @NonNull
  public static FragmentChangeAgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the view is added to root before the binding is made. Either way the
    // result is the FragmentChangeAgeBindingImpl the mapper builds for this layout.
    return DataBindingUtil.inflate(inflater, R.layout.fragment_change_age, root, attachToRoot);
  }
}
