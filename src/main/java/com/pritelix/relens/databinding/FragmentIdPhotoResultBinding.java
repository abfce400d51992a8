/*
 * Gives typed access to the views of the fragment_id_photo_result layout: fifteen public final
 * view fields plus the private root. Callers either inflate the layout through one of the two
 * inflate overloads or pass an already inflated root to bind. Both paths end in bind, which looks
 * up each id in turn and hands all results to the private constructor. Binding is all or nothing:
 * the first id that does not resolve aborts with a NullPointerException naming that id. After
 * binding the instance only holds references, and no method reads or changes the views.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * 证件照结果页面的布局绑定类
 */
public final class FragmentIdPhotoResultBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. bind casts the passed view to ConstraintLayout, so a
   * layout whose root is another type fails with ClassCastException after all lookups succeed.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView backgroundTitle;

  @NonNull
  public final MaterialButton btnSave;

  /**
   * First of six MaterialCardView fields that differ only by id. bind demands all six, so dropping
   * any one card from the layout makes binding throw for that card's id.
   */
  @NonNull
  public final MaterialCardView colorBlue;

  @NonNull
  public final MaterialCardView colorCoffee;

  @NonNull
  public final MaterialCardView colorGreen;

  @NonNull
  public final MaterialCardView colorPink;

  @NonNull
  public final MaterialCardView colorRed;

  @NonNull
  public final HorizontalScrollView colorScroll;

  @NonNull
  public final MaterialCardView colorWhite;

  /**
   * A ConstraintLayout Group draws nothing itself. Its visibility is applied to the views it
   * references, so one setVisibility call can show or hide several views together.
   */
  @NonNull
  public final Group loadingGroup;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final NestedScrollView resultContainer;

  @NonNull
  public final ImageView resultImage;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null. It stores the references without touching the views.
   */
  private FragmentIdPhotoResultBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView backgroundTitle, @NonNull MaterialButton btnSave,
      @NonNull MaterialCardView colorBlue, @NonNull MaterialCardView colorCoffee,
      @NonNull MaterialCardView colorGreen, @NonNull MaterialCardView colorPink,
      @NonNull MaterialCardView colorRed, @NonNull HorizontalScrollView colorScroll,
      @NonNull MaterialCardView colorWhite, @NonNull Group loadingGroup,
      @NonNull TextView loadingText, @NonNull ProgressBar progressBar,
      @NonNull NestedScrollView resultContainer, @NonNull ImageView resultImage,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.backgroundTitle = backgroundTitle;
    this.btnSave = btnSave;
    this.colorBlue = colorBlue;
    this.colorCoffee = colorCoffee;
    this.colorGreen = colorGreen;
    this.colorPink = colorPink;
    this.colorRed = colorRed;
    this.colorScroll = colorScroll;
    this.colorWhite = colorWhite;
    this.loadingGroup = loadingGroup;
    this.loadingText = loadingText;
    this.progressBar = progressBar;
    this.resultContainer = resultContainer;
    this.resultImage = resultImage;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentIdPhotoResultBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root's layout_ attributes produce no LayoutParams and the
    // returned root is attached to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentIdPhotoResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false and attaches by hand. A non-null parent still supplies LayoutParams for
    // the root, and inflate returns the inflated root rather than the parent, which is the view
    // bind needs.
    View root = inflater.inflate(R.layout.fragment_id_photo_result, parent, false);
    // With attachToParent true, parent must be non-null, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a lookup fails the exception surfaces with the root already
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentIdPhotoResultBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // Lookups run in a fixed order through ViewBindings.findChildViewById, which searches the
      // root's descendants. When several ids are missing, only the first in this order is
      // reported, for example background_title ahead of btn_save.
      id = R.id.background_title;
      TextView backgroundTitle = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTitle == null) {
        break missingId;
      }

      id = R.id.btn_save;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.color_blue;
      MaterialCardView colorBlue = ViewBindings.findChildViewById(rootView, id);
      if (colorBlue == null) {
        break missingId;
      }

      id = R.id.color_coffee;
      MaterialCardView colorCoffee = ViewBindings.findChildViewById(rootView, id);
      if (colorCoffee == null) {
        break missingId;
      }

      id = R.id.color_green;
      MaterialCardView colorGreen = ViewBindings.findChildViewById(rootView, id);
      if (colorGreen == null) {
        break missingId;
      }

      id = R.id.color_pink;
      MaterialCardView colorPink = ViewBindings.findChildViewById(rootView, id);
      if (colorPink == null) {
        break missingId;
      }

      id = R.id.color_red;
      MaterialCardView colorRed = ViewBindings.findChildViewById(rootView, id);
      if (colorRed == null) {
        break missingId;
      }

      id = R.id.color_scroll;
      HorizontalScrollView colorScroll = ViewBindings.findChildViewById(rootView, id);
      if (colorScroll == null) {
        break missingId;
      }

      id = R.id.color_white;
      MaterialCardView colorWhite = ViewBindings.findChildViewById(rootView, id);
      if (colorWhite == null) {
        break missingId;
      }

      id = R.id.loading_group;
      Group loadingGroup = ViewBindings.findChildViewById(rootView, id);
      if (loadingGroup == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.result_container;
      NestedScrollView resultContainer = ViewBindings.findChildViewById(rootView, id);
      if (resultContainer == null) {
        break missingId;
      }

      id = R.id.result_image;
      ImageView resultImage = ViewBindings.findChildViewById(rootView, id);
      if (resultImage == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null, so the constructor never receives
      // a null view.
      return new FragmentIdPhotoResultBinding((ConstraintLayout) rootView, backgroundTitle,
          btnSave, colorBlue, colorCoffee, colorGreen, colorPink, colorRed, colorScroll,
          colorWhite, loadingGroup, loadingText, progressBar, resultContainer, resultImage,
          toolbar);
    }
    // Turns the numeric id into its "package:type/entry" name, for example
    // "com.pritelix.relens:id/btn_save" when the save button is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Ending here means bind never returns a partly filled binding: callers see either a complete
    // object or this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
