/*
 * Inflates or wraps the fragment_photo_restore layout and holds typed references to its
 * ConstraintLayout root and eighteen child views. These include three chips and their group, two
 * frame containers, three image views, a progress bar with its backing view, and several buttons
 * and labels. Both inflate overloads hand the inflated tree to bind. bind resolves the ids one by
 * one, in alphabetical order of their names, and creates the holder only when none is missing. A
 * missing id becomes a NullPointerException naming its resource, so the public fields are never
 * null. Nothing else is stored, and the fields are final.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class FragmentPhotoRestoreBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ConstraintLayout, the type bind casts the received root to.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Unlike btnRestore and btnSave, this is an ImageButton, not a MaterialButton, so it must be
   * declared with that class in the layout.
   */
  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnRestore;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final Chip chipColorize;

  @NonNull
  public final Chip chipDenoise;

  /**
   * The group and each of its chips are looked up separately under rootView; bind does not check
   * that the chips actually sit inside this group.
   */
  @NonNull
  public final ChipGroup chipGroupOptions;

  @NonNull
  public final Chip chipSharpen;

  /**
   * A FrameLayout here, unlike the ConstraintLayout used under the same id in the compare screen's
   * holder.
   */
  @NonNull
  public final FrameLayout compareContainer;

  /**
   * Kept as plain View, so any view class may carry this id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final FrameLayout dividerHandle;

  @NonNull
  public final ImageView imageViewOriginal;

  @NonNull
  public final ImageView imageViewPhoto;

  @NonNull
  public final ImageView imageViewProcessed;

  @NonNull
  public final TextView processingText;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Also a plain View, so it can be any kind of view, separate from progressBar itself.
   */
  @NonNull
  public final View progressBarBackground;

  @NonNull
  public final TextView textAfter;

  @NonNull
  public final TextView textBefore;

  /**
   * Nineteen positional parameters with repeated types: three Chip, three ImageView, two
   * MaterialButton, two FrameLayout, three TextView or View pairs. A swapped argument of the same
   * type compiles without error and binds the wrong view, so call order must match the field list.
   */
  private FragmentPhotoRestoreBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnRestore,
      @NonNull MaterialButton btnSave, @NonNull Chip chipColorize, @NonNull Chip chipDenoise,
      @NonNull ChipGroup chipGroupOptions, @NonNull Chip chipSharpen,
      @NonNull FrameLayout compareContainer, @NonNull View divider,
      @NonNull FrameLayout dividerHandle, @NonNull ImageView imageViewOriginal,
      @NonNull ImageView imageViewPhoto, @NonNull ImageView imageViewProcessed,
      @NonNull TextView processingText, @NonNull ProgressBar progressBar,
      @NonNull View progressBarBackground, @NonNull TextView textAfter,
      @NonNull TextView textBefore) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRestore = btnRestore;
    this.btnSave = btnSave;
    this.chipColorize = chipColorize;
    this.chipDenoise = chipDenoise;
    this.chipGroupOptions = chipGroupOptions;
    this.chipSharpen = chipSharpen;
    this.compareContainer = compareContainer;
    this.divider = divider;
    this.dividerHandle = dividerHandle;
    this.imageViewOriginal = imageViewOriginal;
    this.imageViewPhoto = imageViewPhoto;
    this.imageViewProcessed = imageViewProcessed;
    this.processingText = processingText;
    this.progressBar = progressBar;
    this.progressBarBackground = progressBarBackground;
    this.textAfter = textAfter;
    this.textBefore = textBefore;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoRestoreBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout attributes are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoRestoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and adds the view itself when asked, while the parent still
    // shapes the root's layout params. attachToParent true with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_photo_restore, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The same eighteen-view check applies whether or not the view was attached.
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoRestoreBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break leaves this block with id set to the failed lookup, and the code after it reports
    // that id; only a full pass through all eighteen checks reaches the constructor call.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRestore;
      MaterialButton btnRestore = ViewBindings.findChildViewById(rootView, id);
      if (btnRestore == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.chipColorize;
      Chip chipColorize = ViewBindings.findChildViewById(rootView, id);
      if (chipColorize == null) {
        break missingId;
      }

      id = R.id.chipDenoise;
      Chip chipDenoise = ViewBindings.findChildViewById(rootView, id);
      if (chipDenoise == null) {
        break missingId;
      }

      // Looked up between chipDenoise and chipSharpen because the order follows the id names, not
      // the layout's nesting.
      id = R.id.chipGroupOptions;
      ChipGroup chipGroupOptions = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupOptions == null) {
        break missingId;
      }

      id = R.id.chipSharpen;
      Chip chipSharpen = ViewBindings.findChildViewById(rootView, id);
      if (chipSharpen == null) {
        break missingId;
      }

      id = R.id.compareContainer;
      FrameLayout compareContainer = ViewBindings.findChildViewById(rootView, id);
      if (compareContainer == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      // Distinct from divider, so both ids must exist; a layout with only divider stops here.
      id = R.id.dividerHandle;
      FrameLayout dividerHandle = ViewBindings.findChildViewById(rootView, id);
      if (dividerHandle == null) {
        break missingId;
      }

      id = R.id.imageViewOriginal;
      ImageView imageViewOriginal = ViewBindings.findChildViewById(rootView, id);
      if (imageViewOriginal == null) {
        break missingId;
      }

      id = R.id.imageViewPhoto;
      ImageView imageViewPhoto = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPhoto == null) {
        break missingId;
      }

      id = R.id.imageViewProcessed;
      ImageView imageViewProcessed = ViewBindings.findChildViewById(rootView, id);
      if (imageViewProcessed == null) {
        break missingId;
      }

      id = R.id.processingText;
      TextView processingText = ViewBindings.findChildViewById(rootView, id);
      if (processingText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Checked after progressBar; if both are missing, the message names progressBar because the
      // first failure wins.
      id = R.id.progressBarBackground;
      View progressBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (progressBarBackground == null) {
        break missingId;
      }

      id = R.id.textAfter;
      TextView textAfter = ViewBindings.findChildViewById(rootView, id);
      if (textAfter == null) {
        break missingId;
      }

      id = R.id.textBefore;
      TextView textBefore = ViewBindings.findChildViewById(rootView, id);
      if (textBefore == null) {
        break missingId;
      }

      // Arguments are listed in the constructor's parameter order. The cast throws
      // ClassCastException if the root is not a ConstraintLayout, even after every child resolved.
      return new FragmentPhotoRestoreBinding((ConstraintLayout) rootView, btnBack, btnRestore,
          btnSave, chipColorize, chipDenoise, chipGroupOptions, chipSharpen, compareContainer,
          divider, dividerHandle, imageViewOriginal, imageViewPhoto, imageViewProcessed,
          processingText, progressBar, progressBarBackground, textAfter, textBefore);
    }
    // Turns the failing numeric id back into its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
