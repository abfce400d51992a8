/*
 * Inflates or wraps the fragment_photo_compare layout and collects its ConstraintLayout root and
 * eight child views: two buttons, a nested ConstraintLayout, a plain View, two ImageViews and two
 * TextViews. Both inflate overloads feed the inflated tree to bind, which checks the ids in a
 * fixed order. It constructs the holder only after every one resolves; otherwise it throws a
 * NullPointerException naming the first absent id. All fields are final, so each instance reflects
 * exactly one view tree.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentPhotoCompareBinding implements ViewBinding {
  /**
   * Returned by getRoot with its concrete ConstraintLayout type; bind casts the incoming root to
   * it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnBack;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * Typed as ConstraintLayout here, so the view with this id in the layout must be one for the
   * lookup's assignment to succeed.
   */
  @NonNull
  public final ConstraintLayout compareContainer;

  /**
   * Held as a plain View, so the layout may use any view class for this id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final ImageView imageViewOriginal;

  @NonNull
  public final ImageView imageViewProcessed;

  @NonNull
  public final TextView textAfter;

  @NonNull
  public final TextView textBefore;

  /**
   * The two ImageView arguments and the two TextView arguments each share a type, so swapping
   * their order would compile and bind the wrong image or label.
   */
  private FragmentPhotoCompareBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnBack, @NonNull MaterialButton btnSave,
      @NonNull ConstraintLayout compareContainer, @NonNull View divider,
      @NonNull ImageView imageViewOriginal, @NonNull ImageView imageViewProcessed,
      @NonNull TextView textAfter, @NonNull TextView textBefore) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnSave = btnSave;
    this.compareContainer = compareContainer;
    this.divider = divider;
    this.imageViewOriginal = imageViewOriginal;
    this.imageViewProcessed = imageViewProcessed;
    this.textAfter = textAfter;
    this.textBefore = textBefore;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoCompareBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root's layout attributes unresolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoCompareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches itself; the parent only shapes the layout params, and addView below
    // does the attaching. Passing true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_photo_compare, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoCompareBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Only a break leaves this block without returning, and id then still names the failed lookup,
    // which the code after the block reports.
    missingId: {
      id = R.id.btnBack;
      MaterialButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.compareContainer;
      ConstraintLayout compareContainer = ViewBindings.findChildViewById(rootView, id);
      if (compareContainer == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.imageViewOriginal;
      ImageView imageViewOriginal = ViewBindings.findChildViewById(rootView, id);
      if (imageViewOriginal == null) {
        break missingId;
      }

      id = R.id.imageViewProcessed;
      ImageView imageViewProcessed = ViewBindings.findChildViewById(rootView, id);
      if (imageViewProcessed == null) {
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

      // The root must be a ConstraintLayout; another type throws ClassCastException here after all
      // children were found.
      return new FragmentPhotoCompareBinding((ConstraintLayout) rootView, btnBack, btnSave,
          compareContainer, divider, imageViewOriginal, imageViewProcessed, textAfter, textBefore);
    }
    // For example, a layout without textBefore stops at the last check and produces a message with
    // that entry's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
