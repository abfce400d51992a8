/*
 * Inflates or wraps the fragment_photo_selection layout and keeps typed references to its
 * ConstraintLayout root and five children: a back ImageButton, a confirm MaterialButton, a
 * RecyclerView, a nested ConstraintLayout and a title TextView. Both inflate overloads go through
 * bind, which requires every id and throws a NullPointerException naming the first one it cannot
 * find. When all are found, it builds an immutable holder around the given root.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.button.MaterialButton;

public final class FragmentPhotoSelectionBinding implements ViewBinding {
  /**
   * Returned from getRoot as a ConstraintLayout; bind casts the root it receives to this type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnConfirm;

  @NonNull
  public final RecyclerView recyclerViewPhotos;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final TextView tvTitle;

  /**
   * The only way to build an instance is bind, after all five lookups have succeeded.
   */
  private FragmentPhotoSelectionBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnBack, @NonNull MaterialButton btnConfirm,
      @NonNull RecyclerView recyclerViewPhotos, @NonNull ConstraintLayout topBar,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnConfirm = btnConfirm;
    this.recyclerViewPhotos = recyclerViewPhotos;
    this.topBar = topBar;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhotoSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root's layout attributes are not resolved against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhotoSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached and adds the view manually; the parent only shapes layout params. With
    // attachToParent true, a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_photo_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPhotoSelectionBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // Breaking out leaves id on the failed lookup for the throw below; e.g. a missing topBar skips
    // tvTitle's check entirely.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      MaterialButton btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      id = R.id.recyclerViewPhotos;
      RecyclerView recyclerViewPhotos = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewPhotos == null) {
        break missingId;
      }

      id = R.id.topBar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if rootView is not a ConstraintLayout.
      return new FragmentPhotoSelectionBinding((ConstraintLayout) rootView, btnBack, btnConfirm,
          recyclerViewPhotos, topBar, tvTitle);
    }
    // getResourceName gives the id's full package:type/entry name, which the exception message
    // carries.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
