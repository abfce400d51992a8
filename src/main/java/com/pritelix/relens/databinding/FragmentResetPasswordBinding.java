/*
 * Gives typed access to the views of the reset-password layout, whether the tree comes from a
 * fresh inflation or already exists. Both inflate overloads end in bind, which looks up every
 * required child by ID in a fixed order. bind either builds the binding or throws, naming the
 * first view it could not find. The root is cast to ConstraintLayout and returned by getRoot,
 * while the public fields reach the children. All fields are final, so a binding never changes
 * after bind creates it.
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

/**
 * Typed references to the fourteen views of fragment_reset_password. Instances come only from
 * bind(), so no field is ever null on a constructed binding.
 */
public final class FragmentResetPasswordBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot. Its declared type is ConstraintLayout, so bind's
   * cast fails for a layout whose root is any other view type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as ImageView, so the layout may use any ImageView subclass for this ID.
   */
  @NonNull
  public final ImageView backButton;

  /**
   * The confirm field is checked alone. Comparing it with newPasswordEditText is left to whoever
   * reads these fields.
   */
  @NonNull
  public final TextInputEditText confirmPasswordEditText;

  @NonNull
  public final TextInputLayout confirmPasswordLayout;

  /**
   * bind looks up each edit text and its TextInputLayout separately. It does not check that one
   * sits inside the other.
   */
  @NonNull
  public final TextInputEditText emailEditText;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextInputEditText newPasswordEditText;

  @NonNull
  public final TextInputLayout newPasswordLayout;

  @NonNull
  public final TextView passwordRuleText;

  /**
   * Declared as CircularProgressIndicator, so a layout that gives this ID to another progress view
   * fails at bind's assignment.
   */
  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final MaterialButton resetPasswordButton;

  @NonNull
  public final MaterialButton sendVerificationButton;

  /**
   * The verification pair is looked up last, so it only appears in the error message when every
   * earlier view is present.
   */
  @NonNull
  public final TextInputEditText verificationCodeEditText;

  @NonNull
  public final TextInputLayout verificationCodeLayout;

  /**
   * Parameters after rootView are in alphabetical order of field name, the same order in which
   * bind checks the views.
   */
  private FragmentResetPasswordBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView backButton, @NonNull TextInputEditText confirmPasswordEditText,
      @NonNull TextInputLayout confirmPasswordLayout, @NonNull TextInputEditText emailEditText,
      @NonNull TextInputLayout emailLayout, @NonNull TextView errorText,
      @NonNull TextInputEditText newPasswordEditText, @NonNull TextInputLayout newPasswordLayout,
      @NonNull TextView passwordRuleText, @NonNull CircularProgressIndicator progressIndicator,
      @NonNull MaterialButton resetPasswordButton, @NonNull MaterialButton sendVerificationButton,
      @NonNull TextInputEditText verificationCodeEditText,
      @NonNull TextInputLayout verificationCodeLayout) {
    // No null checks are repeated here. The constructor relies on bind, its only caller in this
    // class, having rejected missing views.
    this.rootView = rootView;
    this.backButton = backButton;
    this.confirmPasswordEditText = confirmPasswordEditText;
    this.confirmPasswordLayout = confirmPasswordLayout;
    this.emailEditText = emailEditText;
    this.emailLayout = emailLayout;
    this.errorText = errorText;
    this.newPasswordEditText = newPasswordEditText;
    this.newPasswordLayout = newPasswordLayout;
    this.passwordRuleText = passwordRuleText;
    this.progressIndicator = progressIndicator;
    this.resetPasswordButton = resetPasswordButton;
    this.sendVerificationButton = sendVerificationButton;
    this.verificationCodeEditText = verificationCodeEditText;
    this.verificationCodeLayout = verificationCodeLayout;
  }

  /**
   * Returns the same instance bind received, so repeated calls hand back one view, suitable for a
   * fragment's onCreateView.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * The caller must add getRoot() to a container itself, because nothing here attaches it.
   */
  @NonNull
  public static FragmentResetPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the view tree without a parent, so layout params declared on the root have no
    // container to resolve against until the caller adds it.
    return inflate(inflater, null, false);
  }

  /**
   * A non-null parent lets the root's layout attributes become params of that parent's type, even
   * when attachToParent is false.
   */
  @NonNull
  public static FragmentResetPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach false and attaches below, so bind() receives the layout root.
    View root = inflater.inflate(R.layout.fragment_reset_password, parent, false);
    // Attaching happens before bind. If a view is then missing, the exception is thrown while the
    // root is already inside parent.
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true with a null parent.
      parent.addView(root);
    }
    // The freshly inflated root is passed on, so bind's checks apply equally to inflated and
    // existing trees.
    return bind(root);
  }

  /**
   * Accepts any already-inflated tree, for example one a fragment inflated from the layout ID
   * itself.
   */
  @NonNull
  public static FragmentResetPasswordBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    // A break skips the constructor call and falls through to the code that builds the error
    // message.
    missingId: {
      // Checked first. If backButton and errorText are both absent, the message names backButton
      // only.
      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.confirmPasswordEditText;
      TextInputEditText confirmPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordEditText == null) {
        break missingId;
      }

      id = R.id.confirmPasswordLayout;
      TextInputLayout confirmPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (confirmPasswordLayout == null) {
        break missingId;
      }

      id = R.id.emailEditText;
      TextInputEditText emailEditText = ViewBindings.findChildViewById(rootView, id);
      if (emailEditText == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.newPasswordEditText;
      TextInputEditText newPasswordEditText = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordEditText == null) {
        break missingId;
      }

      id = R.id.newPasswordLayout;
      TextInputLayout newPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordLayout == null) {
        break missingId;
      }

      id = R.id.passwordRuleText;
      TextView passwordRuleText = ViewBindings.findChildViewById(rootView, id);
      if (passwordRuleText == null) {
        break missingId;
      }

      id = R.id.progressIndicator;
      // findChildViewById is generic, so a view of another type under this ID throws
      // ClassCastException here rather than returning null.
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.resetPasswordButton;
      MaterialButton resetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordButton == null) {
        break missingId;
      }

      id = R.id.sendVerificationButton;
      MaterialButton sendVerificationButton = ViewBindings.findChildViewById(rootView, id);
      if (sendVerificationButton == null) {
        break missingId;
      }

      id = R.id.verificationCodeEditText;
      TextInputEditText verificationCodeEditText = ViewBindings.findChildViewById(rootView, id);
      if (verificationCodeEditText == null) {
        break missingId;
      }

      id = R.id.verificationCodeLayout;
      TextInputLayout verificationCodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (verificationCodeLayout == null) {
        break missingId;
      }

      // The TextInputEditText and TextInputLayout fields come in groups of the same type. Argument
      // order must track the constructor exactly, because a swap compiles silently.
      return new FragmentResetPasswordBinding((ConstraintLayout) rootView, backButton,
          confirmPasswordEditText, confirmPasswordLayout, emailEditText, emailLayout, errorText,
          newPasswordEditText, newPasswordLayout, passwordRuleText, progressIndicator,
          resetPasswordButton, sendVerificationButton, verificationCodeEditText,
          verificationCodeLayout);
    }
    // The message names only the first absent ID in checking order.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never get a binding with some fields
    // missing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
