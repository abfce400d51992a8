/*
 * Binds the fragment_object_matting layout to twelve public final fields: an ImageButton, two
 * Buttons, two ImageViews, three layout containers, loading views and a RecyclerView. The inflate
 * overloads load the layout and hand the root to bind, which looks up each id in order. bind
 * throws a NullPointerException naming the first id it cannot find, and otherwise builds the
 * instance via the private constructor. getRoot exposes the root ConstraintLayout; the class keeps
 * no other state and configures none of its views.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;

/**
 * Final with a private constructor, so the static factories ending in bind are the only way to
 * obtain an instance.
 */
public final class FragmentObjectMattingBinding implements ViewBinding {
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

  /**
   * layoutMain and loadingContainer are both FrameLayout; bind tells them apart only by their ids.
   */
  @NonNull
  public final FrameLayout layoutMain;

  @NonNull
  public final FrameLayout loadingContainer;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Typed as plain View, so any widget with this id binds, and only View methods are available on
   * the field.
   */
  @NonNull
  public final View progressBarBackground;

  /**
   * No adapter or layout manager is set here, and a RecyclerView without a layout manager lays out
   * no items.
   */
  @NonNull
  public final RecyclerView recyclerViewBackgrounds;

  /**
   * Parameter order must mirror the call in bind. Several parameters share a type (two Buttons,
   * two ImageViews, two FrameLayouts), so a swap would compile and bind the wrong views.
   */
  private FragmentObjectMattingBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull Button btnChangeBackground, @NonNull Button btnSave,
      @NonNull ImageView imageViewBackground, @NonNull ImageView imageViewResult,
      @NonNull LinearLayout layoutControls, @NonNull FrameLayout layoutMain,
      @NonNull FrameLayout loadingContainer, @NonNull TextView loadingText,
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
    this.loadingContainer = loadingContainer;
    this.loadingText = loadingText;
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
  public static FragmentObjectMattingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentObjectMattingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only supplies LayoutParams here; inflate returns the layout root, and
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_object_matting, parent, false);
    // A true flag needs a non-null parent because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentObjectMattingBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // Lookups follow field order: if btnBack and recyclerViewBackgrounds were both missing, only
      // btnBack would be named.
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

      // This id is snake_case while most here are camelCase; the R.id name must match the layout
      // entry exactly.
      id = R.id.loading_container;
      FrameLayout loadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (loadingContainer == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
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

      // Every lookup succeeded by this point, so the cast to ConstraintLayout is the last check
      // before the instance exists.
      return new FragmentObjectMattingBinding((ConstraintLayout) rootView, btnBack,
          btnChangeBackground, btnSave, imageViewBackground, imageViewResult, layoutControls,
          layoutMain, loadingContainer, loadingText, progressBar, progressBarBackground,
          recyclerViewBackgrounds);
    }
    // Resolves the failing id to a readable name, for example "com.pritelix.relens:id/btnSave".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
