/*
 * Gives typed, non-null handles to fifteen views of the register layout, held under a
 * ConstraintLayout root. Each inflate overload inflates the layout resource and passes the new
 * root to bind, and bind can also take a root inflated elsewhere. bind fetches the fifteen views
 * by ID in alphabetical order of their names, returning a binding only when every one is present
 * and throwing for the first absent one otherwise. Each binding owns fixed references into one
 * view tree, set once by the private constructor.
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
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class FragmentRegisterBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, exposed through getRoot; all fifteen views were found beneath
   * it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Bound as an ImageView rather than a button type, so only ImageView and View methods are
   * reachable without a cast.
   */
  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final MaterialButton btnRegister;

  @NonNull
  public final MaterialButton btnSendVerification;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextInputEditText etConfirmPassword;

  @NonNull
  public final TextInputEditText etEmail;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etVerificationCode;

  @NonNull
  public final TextView passwordRuleText;

  @NonNull
  public final CircularProgressIndicator progressIndicator;

  /**
   * The four text input layouts and four edit texts are separate fields and are bound
   * independently, each by its own ID.
   */
  @NonNull
  public final TextInputLayout tilConfirmPassword;

  @NonNull
  public final TextInputLayout tilEmail;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilVerificationCode;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only bind calls this private constructor, after every lookup has returned non-null.
   */
  private FragmentRegisterBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView btnBack,
      @NonNull MaterialButton btnRegister, @NonNull MaterialButton btnSendVerification,
      @NonNull TextView errorText, @NonNull TextInputEditText etConfirmPassword,
      @NonNull TextInputEditText etEmail, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etVerificationCode, @NonNull TextView passwordRuleText,
      @NonNull CircularProgressIndicator progressIndicator,
      @NonNull TextInputLayout tilConfirmPassword, @NonNull TextInputLayout tilEmail,
      @NonNull TextInputLayout tilPassword, @NonNull TextInputLayout tilVerificationCode,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnRegister = btnRegister;
    this.btnSendVerification = btnSendVerification;
    this.errorText = errorText;
    this.etConfirmPassword = etConfirmPassword;
    this.etEmail = etEmail;
    this.etPassword = etPassword;
    this.etVerificationCode = etVerificationCode;
    this.passwordRuleText = passwordRuleText;
    this.progressIndicator = progressIndicator;
    this.tilConfirmPassword = tilConfirmPassword;
    this.tilEmail = tilEmail;
    this.tilPassword = tilPassword;
    this.tilVerificationCode = tilVerificationCode;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent gives the root no parent layout params and attaches it nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRegisterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is left false, since true would make inflate return parent instead of the
    // layout root that bind expects; parent only shapes the root's layout params.
    View root = inflater.inflate(R.layout.fragment_register, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true makes this line throw NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRegisterBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // Checks follow alphabetical order of the ID names, so with both tvTitle and etEmail absent,
      // the reported ID is etEmail.
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnRegister;
      MaterialButton btnRegister = ViewBindings.findChildViewById(rootView, id);
      if (btnRegister == null) {
        break missingId;
      }

      id = R.id.btnSendVerification;
      MaterialButton btnSendVerification = ViewBindings.findChildViewById(rootView, id);
      if (btnSendVerification == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.etConfirmPassword;
      TextInputEditText etConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (etConfirmPassword == null) {
        break missingId;
      }

      id = R.id.etEmail;
      TextInputEditText etEmail = ViewBindings.findChildViewById(rootView, id);
      if (etEmail == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etVerificationCode;
      TextInputEditText etVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (etVerificationCode == null) {
        break missingId;
      }

      id = R.id.passwordRuleText;
      TextView passwordRuleText = ViewBindings.findChildViewById(rootView, id);
      if (passwordRuleText == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.tilConfirmPassword;
      TextInputLayout tilConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilConfirmPassword == null) {
        break missingId;
      }

      id = R.id.tilEmail;
      TextInputLayout tilEmail = ViewBindings.findChildViewById(rootView, id);
      if (tilEmail == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilVerificationCode;
      TextInputLayout tilVerificationCode = ViewBindings.findChildViewById(rootView, id);
      if (tilVerificationCode == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout root is not a ConstraintLayout, even
      // after all fifteen lookups pass.
      return new FragmentRegisterBinding((ConstraintLayout) rootView, btnBack, btnRegister,
          btnSendVerification, errorText, etConfirmPassword, etEmail, etPassword, etVerificationCode,
          passwordRuleText, progressIndicator, tilConfirmPassword, tilEmail, tilPassword,
          tilVerificationCode, tvTitle);
    }
    // getResourceName returns package:type/entry, so a missing tilPassword gives a message ending
    // in id/tilPassword. Java keeps labels apart from variables, so this String does not clash
    // with the block label.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
