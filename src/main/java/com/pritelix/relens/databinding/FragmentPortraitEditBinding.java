/*
 * Gives typed, non-null handles to six views of the portrait edit layout, held under a
 * ConstraintLayout root. Both inflate overloads end in bind, and a caller holding an already
 * inflated root can call bind directly. bind finds each view by ID and either builds the binding
 * or throws for the first view it cannot find, so no binding exists with a view left unset.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;

public final class FragmentPortraitEditBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, returned by getRoot; each public view below was found beneath
   * it by bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button backgroundButton;

  @NonNull
  public final ImageView backgroundImageView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout controlLayout;

  @NonNull
  public final ImageView portraitImageView;

  @NonNull
  public final Button saveButton;

  private FragmentPortraitEditBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button backgroundButton, @NonNull ImageView backgroundImageView,
      @NonNull ImageButton btnBack, @NonNull LinearLayout controlLayout,
      @NonNull ImageView portraitImageView, @NonNull Button saveButton) {
    this.rootView = rootView;
    this.backgroundButton = backgroundButton;
    this.backgroundImageView = backgroundImageView;
    this.btnBack = btnBack;
    this.controlLayout = controlLayout;
    this.portraitImageView = portraitImageView;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPortraitEditBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent layout params and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPortraitEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attachToParent is true, because inflating with attach on would return
    // parent instead of the layout's own root; parent only supplies layout params here, and
    // addView below does the attaching.
    View root = inflater.inflate(R.layout.fragment_portrait_edit, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true; otherwise this call throws
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPortraitEditBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      id = R.id.backgroundButton;
      Button backgroundButton = ViewBindings.findChildViewById(rootView, id);
      if (backgroundButton == null) {
        break missingId;
      }

      id = R.id.backgroundImageView;
      ImageView backgroundImageView = ViewBindings.findChildViewById(rootView, id);
      if (backgroundImageView == null) {
        break missingId;
      }

      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.controlLayout;
      LinearLayout controlLayout = ViewBindings.findChildViewById(rootView, id);
      if (controlLayout == null) {
        break missingId;
      }

      id = R.id.portraitImageView;
      ImageView portraitImageView = ViewBindings.findChildViewById(rootView, id);
      if (portraitImageView == null) {
        break missingId;
      }

      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout; any other root throws
      // ClassCastException here even when all six views were found.
      return new FragmentPortraitEditBinding((ConstraintLayout) rootView, backgroundButton,
          backgroundImageView, btnBack, controlLayout, portraitImageView, saveButton);
    }
    // If both controlLayout and saveButton are missing, only controlLayout is named, because it is
    // looked up first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
