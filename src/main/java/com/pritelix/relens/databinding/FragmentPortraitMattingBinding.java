/*
 * Gives typed, non-null handles to ten views of the portrait matting layout, held under a
 * ConstraintLayout root. The inflate overloads build the view tree from the layout resource and
 * pass its root to bind, which callers may also use on a root they inflated themselves. bind looks
 * up every view by ID in alphabetical order of the ID names and returns a binding only if all ten
 * are present; otherwise it throws, naming the first absent one. The fields never change after
 * construction, so a binding stays tied to a single view tree.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;

public final class FragmentPortraitMattingBinding implements ViewBinding {
  /**
   * The layout's root, handed back by getRoot for use as the fragment's content view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnChangeBackground;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final ImageView imageViewBackground;

  @NonNull
  public final ImageView imageViewResult;

  @NonNull
  public final LinearLayout layoutControls;

  @NonNull
  public final FrameLayout layoutMain;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Kept as a plain View, so only base View methods are available on it without a cast.
   */
  @NonNull
  public final View progressBarBackground;

  /**
   * Typed as RecyclerView, so adapter and layout manager can be set on it directly.
   */
  @NonNull
  public final RecyclerView recyclerViewBackgrounds;

  private FragmentPortraitMattingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnChangeBackground, @NonNull Button btnSave,
      @NonNull ImageView imageViewBackground, @NonNull ImageView imageViewResult,
      @NonNull LinearLayout layoutControls, @NonNull FrameLayout layoutMain,
      @NonNull ProgressBar progressBar, @NonNull View progressBarBackground,
      @NonNull RecyclerView recyclerViewBackgrounds) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChangeBackground = btnChangeBackground;
    this.btnSave = btnSave;
    this.imageViewBackground = imageViewBackground;
    this.imageViewResult = imageViewResult;
    this.layoutControls = layoutControls;
    this.layoutMain = layoutMain;
    this.progressBar = progressBar;
    this.progressBarBackground = progressBarBackground;
    this.recyclerViewBackgrounds = recyclerViewBackgrounds;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPortraitMattingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent: the root gets no parent layout params and is attached
    // nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPortraitMattingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even if attachToParent is true, since inflating with attach on
    // returns parent instead of the new root, and bind needs the new root; parent still supplies
    // the root's layout params.
    View root = inflater.inflate(R.layout.fragment_portrait_matting, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must not be null, or this line throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPortraitMattingBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // Lookups run in alphabetical order of the ID names, not in layout order, and that order
      // decides which ID the failure message reports.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChangeBackground;
      Button btnChangeBackground = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeBackground == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.imageViewBackground;
      ImageView imageViewBackground = ViewBindings.findChildViewById(rootView, id);
      if (imageViewBackground == null) {
        break missingId;
      }

      id = R.id.imageViewResult;
      ImageView imageViewResult = ViewBindings.findChildViewById(rootView, id);
      if (imageViewResult == null) {
        break missingId;
      }

      id = R.id.layoutControls;
      LinearLayout layoutControls = ViewBindings.findChildViewById(rootView, id);
      if (layoutControls == null) {
        break missingId;
      }

      id = R.id.layoutMain;
      FrameLayout layoutMain = ViewBindings.findChildViewById(rootView, id);
      if (layoutMain == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progressBarBackground;
      View progressBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (progressBarBackground == null) {
        break missingId;
      }

      id = R.id.recyclerViewBackgrounds;
      RecyclerView recyclerViewBackgrounds = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewBackgrounds == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout, even
      // after all ten lookups succeed.
      return new FragmentPortraitMattingBinding((ConstraintLayout) rootView, btnBack,
          btnChangeBackground, btnSave, imageViewBackground, imageViewResult, layoutControls,
          layoutMain, progressBar, progressBarBackground, recyclerViewBackgrounds);
    }
    // Java keeps label names apart from variable names, so this String and the block label do not
    // clash. The name comes from getResourceName in package:type/entry form; a missing progressBar
    // yields a message ending in id/progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
