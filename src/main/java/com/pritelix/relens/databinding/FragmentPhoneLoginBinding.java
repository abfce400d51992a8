/*
 * Inflates or wraps the fragment_phone_login layout and returns one object holding typed
 * references to its root scroll view and seven child views. Both inflate overloads end in bind,
 * which resolves each child by id in a fixed order and builds the instance only after all seven
 * are found. If any child is absent, bind throws a NullPointerException naming that resource, so
 * callers get either a fully populated binding or an exception. The fields are final, so a binding
 * stays tied to the one view tree it was built from.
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

public final class FragmentPhoneLoginBinding implements ViewBinding {
  /**
   * Private and reachable only through getRoot, which returns it as the concrete NestedScrollView;
   * bind casts the incoming root to this type.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextInputEditText phoneEditText;

  @NonNull
  public final TextInputLayout phoneLayout;

  @NonNull
  public final MaterialButton phoneLoginButton;

  @NonNull
  public final TextView phoneLoginErrorText;

  @NonNull
  public final MaterialButton sendVerificationButton;

  @NonNull
  public final TextInputEditText verificationCodeEditText;

  @NonNull
  public final TextInputLayout verificationCodeLayout;

  /**
   * Private, so an instance can only come from bind, and only after every lookup has succeeded.
   */
  private FragmentPhoneLoginBinding(@NonNull NestedScrollView rootView,
      @NonNull TextInputEditText phoneEditText, @NonNull TextInputLayout phoneLayout,
      @NonNull MaterialButton phoneLoginButton, @NonNull TextView phoneLoginErrorText,
      @NonNull MaterialButton sendVerificationButton,
      @NonNull TextInputEditText verificationCodeEditText,
      @NonNull TextInputLayout verificationCodeLayout) {
    this.rootView = rootView;
    this.phoneEditText = phoneEditText;
    this.phoneLayout = phoneLayout;
    this.phoneLoginButton = phoneLoginButton;
    this.phoneLoginErrorText = phoneLoginErrorText;
    this.sendVerificationButton = sendVerificationButton;
    this.verificationCodeEditText = verificationCodeEditText;
    this.verificationCodeLayout = verificationCodeLayout;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPhoneLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attach, so the root's layout attributes are not resolved against
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhoneLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, and this method adds the view itself; the parent
    // is still passed so the root gets layout params suited to that container. With attachToParent
    // true and a null parent, parent.addView throws NullPointerException.
    View root = inflater.inflate(R.layout.fragment_phone_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs in both cases, so attaching does not change which views must exist.
    return bind(root);
  }

  @NonNull
  public static FragmentPhoneLoginBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block exists only to be broken out of. Reaching the return means every id
    // resolved, while a break jumps to the throw with id still holding the failed lookup; a layout
    // lacking phoneLayout, for example, leaves id equal to R.id.phoneLayout.
    missingId: {
      id = R.id.phoneEditText;
      TextInputEditText phoneEditText = ViewBindings.findChildViewById(rootView, id);
      if (phoneEditText == null) {
        break missingId;
      }

      id = R.id.phoneLayout;
      TextInputLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.phoneLoginButton;
      MaterialButton phoneLoginButton = ViewBindings.findChildViewById(rootView, id);
      if (phoneLoginButton == null) {
        break missingId;
      }

      id = R.id.phoneLoginErrorText;
      TextView phoneLoginErrorText = ViewBindings.findChildViewById(rootView, id);
      if (phoneLoginErrorText == null) {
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

      // The cast assumes the given root is a NestedScrollView; any other root type fails here with
      // ClassCastException even when all seven children exist.
      return new FragmentPhoneLoginBinding((NestedScrollView) rootView, phoneEditText, phoneLayout,
          phoneLoginButton, phoneLoginErrorText, sendVerificationButton, verificationCodeEditText,
          verificationCodeLayout);
    }
    // getResourceName turns the int id back into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
