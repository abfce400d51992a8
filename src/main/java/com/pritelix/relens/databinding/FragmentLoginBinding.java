/*
 * Binds the fragment_login layout to eleven public final view fields, among them a TabLayout, a
 * ViewPager2, a CircularProgressIndicator, and an agreement CheckBox with its text and two link
 * TextViews. inflate loads the layout and delegates to bind. bind resolves each id in declaration
 * order and either passes every view to the private constructor or throws a NullPointerException
 * for the first id it cannot find. The instance holds references only and wires no listeners
 * between the views.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.pritelix.relens.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;

/**
 * Final and constructible only through its static factories, so each instance is built from a
 * single bound view tree.
 */
public final class FragmentLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as android.widget.CheckBox. A layout entry of a subclass fits, but an unrelated
   * widget type fails with ClassCastException at the assignment inside bind.
   */
  @NonNull
  public final CheckBox agreementCheckBox;

  @NonNull
  public final LinearLayout agreementLayout;

  @NonNull
  public final TextView agreementText;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView privacyPolicyLink;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView userAgreementLink;

  /**
   * Nothing in this class sets an adapter on the pager or links it to tabLayout; that pairing is
   * up to the caller.
   */
  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Stores the eleven views and the root unchanged. It is private so only bind, after its null
   * checks, can call it.
   */
  private FragmentLoginBinding(@NonNull ConstraintLayout rootView,
      @NonNull CheckBox agreementCheckBox, @NonNull LinearLayout agreementLayout,
      @NonNull TextView agreementText, @NonNull ImageView backButton, @NonNull ImageView ivLogo,
      @NonNull TextView privacyPolicyLink, @NonNull CircularProgressIndicator progressIndicator,
      @NonNull TabLayout tabLayout, @NonNull TextView tvTitle, @NonNull TextView userAgreementLink,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.agreementCheckBox = agreementCheckBox;
    this.agreementLayout = agreementLayout;
    this.agreementText = agreementText;
    this.backButton = backButton;
    this.ivLogo = ivLogo;
    this.privacyPolicyLink = privacyPolicyLink;
    this.progressIndicator = progressIndicator;
    this.tabLayout = tabLayout;
    this.tvTitle = tvTitle;
    this.userAgreementLink = userAgreementLink;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps inflate returning the layout root; attaching, when requested, happens on
    // the next lines instead.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    missingId: {
      // Checks start with agreementCheckBox, so a layout missing both it and viewPager reports
      // agreementCheckBox.
      id = R.id.agreementCheckBox;
      CheckBox agreementCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (agreementCheckBox == null) {
        break missingId;
      }

      id = R.id.agreementLayout;
      LinearLayout agreementLayout = ViewBindings.findChildViewById(rootView, id);
      if (agreementLayout == null) {
        break missingId;
      }

      id = R.id.agreementText;
      TextView agreementText = ViewBindings.findChildViewById(rootView, id);
      if (agreementText == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.privacyPolicyLink;
      TextView privacyPolicyLink = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyLink == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.userAgreementLink;
      TextView userAgreementLink = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementLink == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeed; the cast fails if the layout root is not a
      // ConstraintLayout.
      return new FragmentLoginBinding((ConstraintLayout) rootView, agreementCheckBox,
          agreementLayout, agreementText, backButton, ivLogo, privacyPolicyLink, progressIndicator,
          tabLayout, tvTitle, userAgreementLink, viewPager);
    }
    // Produces a name such as "com.pritelix.relens:id/agreementCheckBox" for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the resolved resource name, so the log shows which id is absent rather
    // than a bare integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
