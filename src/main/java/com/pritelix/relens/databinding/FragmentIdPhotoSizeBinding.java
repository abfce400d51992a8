/*
 * Maps the fragment_id_photo_size layout onto twelve public final fields: a toolbar, a ScrollView,
 * seven MaterialCardView cards, two TextInputEditText inputs and a confirm button. Both inflate
 * overloads funnel into bind, which resolves each id and stops at the first missing one with a
 * NullPointerException naming it. Otherwise bind builds the instance through the private
 * constructor, and getRoot returns the ConstraintLayout passed to bind. No method reads input,
 * reacts to clicks or modifies the views.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

/**
 * 证件照尺寸选择页面的布局绑定类
 */
public final class FragmentIdPhotoSizeBinding implements ViewBinding {
  /**
   * Same object bind received, narrowed to ConstraintLayout by the cast at the end of bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnConfirmCustom;

  @NonNull
  public final MaterialCardView cardCustomSize;

  /**
   * cardCustomSize and six fixed-size cards share the MaterialCardView type and differ only by id,
   * so bind is the single place tying each field to its layout entry.
   */
  @NonNull
  public final MaterialCardView cardLargeOneInch;

  @NonNull
  public final MaterialCardView cardLargeTwoInch;

  @NonNull
  public final MaterialCardView cardOneInch;

  @NonNull
  public final MaterialCardView cardSmallOneInch;

  @NonNull
  public final MaterialCardView cardSmallTwoInch;

  @NonNull
  public final MaterialCardView cardTwoInch;

  /**
   * Holds the height input view only. Nothing in this class reads, parses or checks its text, so
   * empty or non-numeric input is left to whoever uses the field.
   */
  @NonNull
  public final TextInputEditText etHeight;

  @NonNull
  public final TextInputEditText etWidth;

  /**
   * Bound from the camelCase id scrollView, unlike the snake_case ids of the other fields; the
   * R.id name must match the layout entry exactly.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Callable only from bind. The argument order must match the call at the end of bind, since
   * several parameters share a type and a swap would still compile.
   */
  private FragmentIdPhotoSizeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnConfirmCustom, @NonNull MaterialCardView cardCustomSize,
      @NonNull MaterialCardView cardLargeOneInch, @NonNull MaterialCardView cardLargeTwoInch,
      @NonNull MaterialCardView cardOneInch, @NonNull MaterialCardView cardSmallOneInch,
      @NonNull MaterialCardView cardSmallTwoInch, @NonNull MaterialCardView cardTwoInch,
      @NonNull TextInputEditText etHeight, @NonNull TextInputEditText etWidth,
      @NonNull ScrollView scrollView, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnConfirmCustom = btnConfirmCustom;
    this.cardCustomSize = cardCustomSize;
    this.cardLargeOneInch = cardLargeOneInch;
    this.cardLargeTwoInch = cardLargeTwoInch;
    this.cardOneInch = cardOneInch;
    this.cardSmallOneInch = cardSmallOneInch;
    this.cardSmallTwoInch = cardSmallTwoInch;
    this.cardTwoInch = cardTwoInch;
    this.etHeight = etHeight;
    this.etWidth = etWidth;
    this.scrollView = scrollView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIdPhotoSizeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached root with no parent-derived LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIdPhotoSizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView so that inflate returns the layout root itself instead of
    // the parent.
    View root = inflater.inflate(R.layout.fragment_id_photo_size, parent, false);
    // Requires a non-null parent when true, as addView is invoked on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentIdPhotoSizeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // btn_confirm_custom is checked first, so if it and et_width were both absent the message
      // would name only btn_confirm_custom.
      id = R.id.btn_confirm_custom;
      MaterialButton btnConfirmCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmCustom == null) {
        break missingId;
      }

      id = R.id.card_custom_size;
      MaterialCardView cardCustomSize = ViewBindings.findChildViewById(rootView, id);
      if (cardCustomSize == null) {
        break missingId;
      }

      id = R.id.card_large_one_inch;
      MaterialCardView cardLargeOneInch = ViewBindings.findChildViewById(rootView, id);
      if (cardLargeOneInch == null) {
        break missingId;
      }

      id = R.id.card_large_two_inch;
      MaterialCardView cardLargeTwoInch = ViewBindings.findChildViewById(rootView, id);
      if (cardLargeTwoInch == null) {
        break missingId;
      }

      id = R.id.card_one_inch;
      MaterialCardView cardOneInch = ViewBindings.findChildViewById(rootView, id);
      if (cardOneInch == null) {
        break missingId;
      }

      id = R.id.card_small_one_inch;
      MaterialCardView cardSmallOneInch = ViewBindings.findChildViewById(rootView, id);
      if (cardSmallOneInch == null) {
        break missingId;
      }

      id = R.id.card_small_two_inch;
      MaterialCardView cardSmallTwoInch = ViewBindings.findChildViewById(rootView, id);
      if (cardSmallTwoInch == null) {
        break missingId;
      }

      id = R.id.card_two_inch;
      MaterialCardView cardTwoInch = ViewBindings.findChildViewById(rootView, id);
      if (cardTwoInch == null) {
        break missingId;
      }

      id = R.id.et_height;
      TextInputEditText etHeight = ViewBindings.findChildViewById(rootView, id);
      if (etHeight == null) {
        break missingId;
      }

      id = R.id.et_width;
      TextInputEditText etWidth = ViewBindings.findChildViewById(rootView, id);
      if (etWidth == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // All twelve lookups have succeeded here; the cast to ConstraintLayout is the last step that
      // can still fail.
      return new FragmentIdPhotoSizeBinding((ConstraintLayout) rootView, btnConfirmCustom,
          cardCustomSize, cardLargeOneInch, cardLargeTwoInch, cardOneInch, cardSmallOneInch,
          cardSmallTwoInch, cardTwoInch, etHeight, etWidth, scrollView, toolbar);
    }
    // Resolves the id to its resource name for the message, for example
    // "com.pritelix.relens:id/et_width".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
