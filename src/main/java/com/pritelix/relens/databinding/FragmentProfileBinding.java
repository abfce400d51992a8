/*
 * Gives typed, non-null handles to eighteen views of the profile layout, whose root is a
 * NestedScrollView rather than a ConstraintLayout. Callers get a binding either from an inflate
 * overload, which inflates the layout and hands its root to bind, or by calling bind on an
 * existing root. bind resolves the eighteen IDs one after another in alphabetical order of their
 * names and throws on the first one it cannot find, so every public field of a built binding is
 * non-null. The references are final and set only by the private constructor, which only bind
 * calls.
 */
package com.pritelix.relens.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pritelix.relens.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

public final class FragmentProfileBinding implements ViewBinding {
  /**
   * A NestedScrollView root, so getRoot returns that type and callers get scrolling methods
   * without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final LinearLayout aboutItem;

  @NonNull
  public final LinearLayout contactSupportItem;

  @NonNull
  public final MaterialButton deleteAccountButton;

  @NonNull
  public final LinearLayout feedbackItem;

  @NonNull
  public final LinearLayout languageSettingsItem;

  @NonNull
  public final TextView languageText;

  /**
   * A constraint-layout Group, a View subclass, so bind looks it up like any other view.
   */
  @NonNull
  public final Group loggedInGroup;

  @NonNull
  public final MaterialButton logoutButton;

  @NonNull
  public final TextView notLoggedInText;

  @NonNull
  public final LinearLayout privacyPolicyItem;

  @NonNull
  public final ShapeableImageView profileAvatar;

  @NonNull
  public final CardView profileCard;

  /**
   * A ConstraintLayout found inside the scrolling root, not the root itself.
   */
  @NonNull
  public final ConstraintLayout profileInfoArea;

  @NonNull
  public final CardView settingsCard;

  @NonNull
  public final LinearLayout userAgreementItem;

  @NonNull
  public final TextView userEmailText;

  @NonNull
  public final TextView userIdText;

  @NonNull
  public final TextView versionText;

  /**
   * Private, so bind is the only path to an instance and the null checks there cannot be skipped.
   */
  private FragmentProfileBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout aboutItem, @NonNull LinearLayout contactSupportItem,
      @NonNull MaterialButton deleteAccountButton, @NonNull LinearLayout feedbackItem,
      @NonNull LinearLayout languageSettingsItem, @NonNull TextView languageText,
      @NonNull Group loggedInGroup, @NonNull MaterialButton logoutButton,
      @NonNull TextView notLoggedInText, @NonNull LinearLayout privacyPolicyItem,
      @NonNull ShapeableImageView profileAvatar, @NonNull CardView profileCard,
      @NonNull ConstraintLayout profileInfoArea, @NonNull CardView settingsCard,
      @NonNull LinearLayout userAgreementItem, @NonNull TextView userEmailText,
      @NonNull TextView userIdText, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.aboutItem = aboutItem;
    this.contactSupportItem = contactSupportItem;
    this.deleteAccountButton = deleteAccountButton;
    this.feedbackItem = feedbackItem;
    this.languageSettingsItem = languageSettingsItem;
    this.languageText = languageText;
    this.loggedInGroup = loggedInGroup;
    this.logoutButton = logoutButton;
    this.notLoggedInText = notLoggedInText;
    this.privacyPolicyItem = privacyPolicyItem;
    this.profileAvatar = profileAvatar;
    this.profileCard = profileCard;
    this.profileInfoArea = profileInfoArea;
    this.settingsCard = settingsCard;
    this.userAgreementItem = userAgreementItem;
    this.userEmailText = userEmailText;
    this.userIdText = userIdText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root receives no parent layout params and is attached to
    // nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false on purpose: with it on, inflate would return parent instead of the
    // layout root, and bind needs the layout root; parent is still used to build the root's layout
    // params.
    View root = inflater.inflate(R.layout.fragment_profile, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws
      // NullPointerException and no binding is returned.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentProfileBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view; id then holds that view's ID.
    int id;
    missingId: {
      // The eighteen checks run in alphabetical order of the ID names; with both versionText and
      // aboutItem absent, the error names aboutItem because it is checked first.
      id = R.id.aboutItem;
      LinearLayout aboutItem = ViewBindings.findChildViewById(rootView, id);
      if (aboutItem == null) {
        break missingId;
      }

      id = R.id.contactSupportItem;
      LinearLayout contactSupportItem = ViewBindings.findChildViewById(rootView, id);
      if (contactSupportItem == null) {
        break missingId;
      }

      id = R.id.deleteAccountButton;
      MaterialButton deleteAccountButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccountButton == null) {
        break missingId;
      }

      id = R.id.feedbackItem;
      LinearLayout feedbackItem = ViewBindings.findChildViewById(rootView, id);
      if (feedbackItem == null) {
        break missingId;
      }

      id = R.id.languageSettingsItem;
      LinearLayout languageSettingsItem = ViewBindings.findChildViewById(rootView, id);
      if (languageSettingsItem == null) {
        break missingId;
      }

      id = R.id.languageText;
      TextView languageText = ViewBindings.findChildViewById(rootView, id);
      if (languageText == null) {
        break missingId;
      }

      id = R.id.loggedInGroup;
      Group loggedInGroup = ViewBindings.findChildViewById(rootView, id);
      if (loggedInGroup == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      MaterialButton logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.notLoggedInText;
      TextView notLoggedInText = ViewBindings.findChildViewById(rootView, id);
      if (notLoggedInText == null) {
        break missingId;
      }

      id = R.id.privacyPolicyItem;
      LinearLayout privacyPolicyItem = ViewBindings.findChildViewById(rootView, id);
      if (privacyPolicyItem == null) {
        break missingId;
      }

      id = R.id.profileAvatar;
      ShapeableImageView profileAvatar = ViewBindings.findChildViewById(rootView, id);
      if (profileAvatar == null) {
        break missingId;
      }

      id = R.id.profileCard;
      CardView profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profileInfoArea;
      ConstraintLayout profileInfoArea = ViewBindings.findChildViewById(rootView, id);
      if (profileInfoArea == null) {
        break missingId;
      }

      id = R.id.settingsCard;
      CardView settingsCard = ViewBindings.findChildViewById(rootView, id);
      if (settingsCard == null) {
        break missingId;
      }

      id = R.id.userAgreementItem;
      LinearLayout userAgreementItem = ViewBindings.findChildViewById(rootView, id);
      if (userAgreementItem == null) {
        break missingId;
      }

      id = R.id.userEmailText;
      TextView userEmailText = ViewBindings.findChildViewById(rootView, id);
      if (userEmailText == null) {
        break missingId;
      }

      id = R.id.userIdText;
      TextView userIdText = ViewBindings.findChildViewById(rootView, id);
      if (userIdText == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast needs the inflated root to be a NestedScrollView; a different root throws
      // ClassCastException even though all eighteen children were found.
      return new FragmentProfileBinding((NestedScrollView) rootView, aboutItem, contactSupportItem,
          deleteAccountButton, feedbackItem, languageSettingsItem, languageText, loggedInGroup,
          logoutButton, notLoggedInText, privacyPolicyItem, profileAvatar, profileCard,
          profileInfoArea, settingsCard, userAgreementItem, userEmailText, userIdText, versionText);
    }
    // This String and the block label share a name without clashing, because Java keeps labels
    // separate from variables. getResourceName gives package:type/entry, so a missing userIdText
    // produces a message ending in id/userIdText.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException and not as an inflation error, so callers catching layout
    // problems must expect this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
