/*
 * Binds the email login layout to typed fields. inflate builds the view tree, optionally adds it
 * to a parent, and hands the root to bind. bind looks up each required child by id in a fixed
 * order and passes the results to the private constructor, which only stores them. bind also works
 * on a view inflated elsewhere. Each call makes a new binding over the views it is given, sharing
 * no state with other instances.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Typed references to the nine views of fragment_email_login, the page that LoginFragment's pager
 * shows. bind rejects a layout missing any of them, so no field is null.
 */
public final class FragmentEmailLoginBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextInputEditText emailEditText;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final MaterialButton forgotPasswordButton;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final TextView loginErrorText;

  @NonNull
  public final TextInputEditText passwordEditText;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final TextView passwordRuleText;

  @NonNull
  public final MaterialButton registerButton;

  /**
   * Parameter order must match the call in bind. Several arguments share a type, so a swapped pair
   * still compiles but binds the wrong view.
   */
  private FragmentEmailLoginBinding(@NonNull NestedScrollView rootView,
      @NonNull TextInputEditText emailEditText, @NonNull TextInputLayout emailLayout,
      @NonNull MaterialButton forgotPasswordButton, @NonNull MaterialButton loginButton,
      @NonNull TextView loginErrorText, @NonNull TextInputEditText passwordEditText,
      @NonNull TextInputLayout passwordLayout, @NonNull TextView passwordRuleText,
      @NonNull MaterialButton registerButton) {
    this.rootView = rootView;
    this.emailEditText = emailEditText;
    this.emailLayout = emailLayout;
    this.forgotPasswordButton = forgotPasswordButton;
    this.loginButton = loginButton;
    this.loginErrorText = loginErrorText;
    this.passwordEditText = passwordEditText;
    this.passwordLayout = passwordLayout;
    this.passwordRuleText = passwordRuleText;
    this.registerButton = registerButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEmailLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent to build LayoutParams for the root, so the
    // root's layout_ attributes are not applied until it is added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEmailLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached. The parent, when given, only supplies layout
    // parameters, and the adding is done by hand below.
    View root = inflater.inflate(R.layout.fragment_email_login, parent, false);
    // The one-argument inflate passes a null parent with false, so it never reaches addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEmailLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The block returns from inside on success, so control reaches the lines after it only through
    // a break, with id still holding the lookup that failed.
    missingId: {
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

      id = R.id.forgotPasswordButton;
      MaterialButton forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginErrorText;
      TextView loginErrorText = ViewBindings.findChildViewById(rootView, id);
      if (loginErrorText == null) {
        break missingId;
      }

      id = R.id.passwordEditText;
      TextInputEditText passwordEditText = ViewBindings.findChildViewById(rootView, id);
      if (passwordEditText == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.passwordRuleText;
      TextView passwordRuleText = ViewBindings.findChildViewById(rootView, id);
      if (passwordRuleText == null) {
        break missingId;
      }

      id = R.id.registerButton;
      MaterialButton registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      // The root cast comes after all lookups. A root of another type throws ClassCastException
      // here, not the missing-view error.
      return new FragmentEmailLoginBinding((NestedScrollView) rootView, emailEditText, emailLayout,
          forgotPasswordButton, loginButton, loginErrorText, passwordEditText, passwordLayout,
          passwordRuleText, registerButton);
    }
    // getResourceName turns the numeric id into its full name, so a missing login button reads as
    // com.pritelix.relens:id/loginButton in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never holds a binding with an unset field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
