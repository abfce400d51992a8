/*
 * Inflates or wraps the fragment_photo layout and gathers its ConstraintLayout root and eight
 * child views into one immutable holder. Six of the children are MaterialCardViews, one is a
 * Guideline and one is a TextView, and the Guideline is as mandatory as the rest. Both inflate
 * overloads pass the new view to bind, which looks each id up in turn and constructs the holder
 * only if none is missing. A missing id becomes a NullPointerException carrying its resource name,
 * so there is no partially filled instance.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.card.MaterialCardView;

public final class FragmentPhotoBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a ConstraintLayout; bind casts whatever root it receives to this
   * type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView cardChangeAge;

  @NonNull
  public final MaterialCardView cardFaceCartoon;

  @NonNull
  public final MaterialCardView cardIdPhoto;

  @NonNull
  public final MaterialCardView cardObjectMatting;

  @NonNull
  public final MaterialCardView cardPhotoRestore;

  @NonNull
  public final MaterialCardView cardPortraitMatting;

  /**
   * The layout-only guide line is still looked up and required, so removing it from the layout
   * makes bind throw even though nothing may draw it.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final TextView tvPermissionRationale;

  /**
   * Arguments are positional and six of them share the MaterialCardView type, so swapping two card
   * arguments would still compile and silently bind the wrong cards.
   */
  private FragmentPhotoBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView cardChangeAge, @NonNull MaterialCardView cardFaceCartoon,
      @NonNull MaterialCardView cardIdPhoto, @NonNull MaterialCardView cardObjectMatting,
      @NonNull MaterialCardView cardPhotoRestore, @NonNull MaterialCardView cardPortraitMatting,
      @NonNull Guideline guideline, @NonNull TextView tvPermissionRationale) {
    this.rootView = rootView;
    this.cardChangeAge = cardChangeAge;
    this.cardFaceCartoon = cardFaceCartoon;
    this.cardIdPhoto = cardIdPhoto;
    this.cardObjectMatting = cardObjectMatting;
    this.cardPhotoRestore = cardPhotoRestore;
    this.cardPortraitMatting = cardPortraitMatting;
    this.guideline = guideline;
    this.tvPermissionRationale = tvPermissionRationale;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root's layout attributes cannot be resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the parent only supplies layout params, and the view is
    // added manually below. attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // A break exits this block with id naming the lookup that failed; finishing every check
    // reaches the return instead, so the code after the block runs only on failure.
    missingId: {
      id = R.id.cardChangeAge;
      MaterialCardView cardChangeAge = ViewBindings.findChildViewById(rootView, id);
      if (cardChangeAge == null) {
        break missingId;
      }

      id = R.id.cardFaceCartoon;
      MaterialCardView cardFaceCartoon = ViewBindings.findChildViewById(rootView, id);
      if (cardFaceCartoon == null) {
        break missingId;
      }

      id = R.id.cardIdPhoto;
      MaterialCardView cardIdPhoto = ViewBindings.findChildViewById(rootView, id);
      if (cardIdPhoto == null) {
        break missingId;
      }

      id = R.id.cardObjectMatting;
      MaterialCardView cardObjectMatting = ViewBindings.findChildViewById(rootView, id);
      if (cardObjectMatting == null) {
        break missingId;
      }

      id = R.id.cardPhotoRestore;
      MaterialCardView cardPhotoRestore = ViewBindings.findChildViewById(rootView, id);
      if (cardPhotoRestore == null) {
        break missingId;
      }

      id = R.id.cardPortraitMatting;
      MaterialCardView cardPortraitMatting = ViewBindings.findChildViewById(rootView, id);
      if (cardPortraitMatting == null) {
        break missingId;
      }

      // A Guideline is looked up like any other view, so its id must be present in the inflated
      // tree.
      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.tvPermissionRationale;
      TextView tvPermissionRationale = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionRationale == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a ConstraintLayout.
      return new FragmentPhotoBinding((ConstraintLayout) rootView, cardChangeAge, cardFaceCartoon,
          cardIdPhoto, cardObjectMatting, cardPhotoRestore, cardPortraitMatting, guideline,
          tvPermissionRationale);
    }
    // Converts the numeric id, for example R.id.cardIdPhoto when that card is missing, into its
    // resource name so the exception message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
