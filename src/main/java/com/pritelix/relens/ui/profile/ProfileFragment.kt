/*
 * Shows the signed-in user's profile together with a list of settings and info entries, and lets
 * the user log out, delete the account, open legal pages, email support, send feedback and pick a
 * language. onCreateView inflates the binding and onViewCreated calls setupViews, which caches the
 * views, wires every click handler and observes the activity-scoped UserViewModel. From then on
 * the view model's loggedInUser drives updateUI, which switches between the logged-in and
 * not-logged-in layouts. Language choice is saved through LocaleHelper and then takes effect by
 * recreating the activity or by offering an app restart. Views are only valid between onCreateView
 * and onDestroyView.
 */
package com.pritelix.relens.ui.profile

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.pritelix.relens.R
import com.pritelix.relens.data.model.User
import com.pritelix.relens.databinding.FragmentProfileBinding
import com.pritelix.relens.ui.auth.UserViewModel
import com.pritelix.relens.util.Constants
import com.pritelix.relens.util.LocaleHelper
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.imageview.ShapeableImageView

class ProfileFragment : Fragment() {

    /**
     * Holds the inflated binding only while the view exists; it is set in onCreateView and cleared
     * in onDestroyView.
     */
    private var _binding: FragmentProfileBinding? = null
    /**
     * Non-null accessor for the binding; it throws if used before onCreateView or after
     * onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Obtained with requireActivity() as owner, so the instance is scoped to the hosting activity
     * rather than to this fragment.
     */
    private lateinit var userViewModel: UserViewModel
    /**
     * These lateinit view references are assigned only in setupViews; touching any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var languageSettingsItem: LinearLayout
    private lateinit var emailText: TextView
    private lateinit var userIdText: TextView
    private lateinit var logoutButton: MaterialButton
    private lateinit var deleteAccountButton: MaterialButton
    private lateinit var loggedInGroup: Group
    private lateinit var notLoggedInText: TextView
    private lateinit var profileAvatar: ShapeableImageView
    private lateinit var profileInfoArea: ConstraintLayout
    private lateinit var versionText: TextView
    private lateinit var userAgreementItem: LinearLayout
    private lateinit var privacyPolicyItem: LinearLayout
    private lateinit var contactSupportItem: LinearLayout
    private lateinit var feedbackItem: LinearLayout
    private lateinit var aboutItem: LinearLayout

    /**
     * Reads versionName of this app's own package; the "1.0.0" fallback applies only when the
     * package lookup throws NameNotFoundException.
     */
    private fun getAppVersion(): String =
        try {
            val packageInfo = requireContext().packageManager.getPackageInfo(
                requireContext().packageName, 0
            )
            packageInfo.versionName!!
        } catch (e: PackageManager.NameNotFoundException) {
            "1.0.0"
        }

    private fun getAppName(): String =
        getString(R.string.app_name)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

    private fun setupViews() {
        emailText = binding.userEmailText
        userIdText = binding.userIdText
        logoutButton = binding.logoutButton
        deleteAccountButton = binding.deleteAccountButton
        loggedInGroup = binding.loggedInGroup
        notLoggedInText = binding.notLoggedInText
        profileAvatar = binding.profileAvatar
        profileInfoArea = binding.profileInfoArea
        versionText = binding.versionText
        userAgreementItem = binding.userAgreementItem
        privacyPolicyItem = binding.privacyPolicyItem
        contactSupportItem = binding.contactSupportItem
        feedbackItem = binding.feedbackItem
        aboutItem = binding.aboutItem
        languageSettingsItem = binding.languageSettingsItem

        // A versionName of 2.3.1 is shown as v2.3.1.
        versionText.text = "v${getAppVersion()}"

        // Must run before the listeners below, since the logout and delete handlers and the
        // observer all use userViewModel.
        userViewModel = ViewModelProvider(requireActivity()).get(UserViewModel::class.java)

        profileInfoArea.setOnClickListener {
            // Skips the click once the fragment is detached, because navigation needs an attached
            // fragment.
            if (!isAdded) return@setOnClickListener
            // The group's visibility acts as the login state here: updateUI hides it only when the
            // user is null, so only logged-out users are sent to login.
            if (loggedInGroup.visibility != View.VISIBLE) {
                navigateToLogin()
            }
        }

        logoutButton.setOnClickListener {
            // This handler leaves the views alone; they change only when loggedInUser emits a new
            // value to the observer below.
            userViewModel.logout()
        }

        deleteAccountButton.setOnClickListener {
            showDeleteAccountDialog()
        }

        userAgreementItem.setOnClickListener {
            openWebUrl(Constants.getUserAgreementUrl())
        }

        privacyPolicyItem.setOnClickListener {
            openWebUrl(Constants.getPrivacyPolicyUrl())
        }

        contactSupportItem.setOnClickListener {
            contactSupport()
        }

        feedbackItem.setOnClickListener {
            findNavController().navigate(R.id.action_navigation_profile_to_feedbackFragment)
        }

        aboutItem.setOnClickListener {
            showAboutDialog()
        }

        languageSettingsItem.setOnClickListener {
            showLanguageDialog()
        }

        // Fills the language row from the persisted locale so it is correct before the user opens
        // the dialog.
        updateLanguageDisplay()

        // Tied to viewLifecycleOwner, so the observer is removed with the view; LiveData also
        // delivers the current value on registration, so the UI is set right away.
        userViewModel.loggedInUser.observe(viewLifecycleOwner) { user ->
            updateUI(user)
        }
    }

    /**
     * A non-null user shows the email and, for userId 42, the text "ID: 42" with both account
     * buttons; null shows only the not-logged-in text.
     */
    private fun updateUI(user: User?) {
        if (user != null) {
            emailText.text = user.email
            userIdText.text = "ID: ${user.userId}"
            loggedInGroup.visibility = View.VISIBLE
            notLoggedInText.visibility = View.GONE
            logoutButton.visibility = View.VISIBLE
            deleteAccountButton.visibility = View.VISIBLE
        } else {
            loggedInGroup.visibility = View.GONE
            notLoggedInText.visibility = View.VISIBLE
            logoutButton.visibility = View.GONE
            deleteAccountButton.visibility = View.GONE
        }
    }

    private fun navigateToLogin() {
        findNavController().navigate(R.id.action_navigation_profile_to_loginFragment)
    }

    /**
     * The confirm button dismisses the dialog before starting deletion, so the result toasts
     * appear over the profile screen.
     */
    private fun showDeleteAccountDialog() {
        val dialog = AlertDialog.Builder(
            requireContext(),
            R.style.Theme_ReLens_Dialog
        ).create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_delete_account, null)
        dialog.setView(dialogView)

        val btnClose = dialogView.findViewById<ImageButton>(R.id.btnClose)
        val btnConfirmDelete = dialogView.findViewById<MaterialButton>(R.id.btnConfirmDelete)

        btnClose.setOnClickListener {
            dialog.dismiss()
        }

        btnConfirmDelete.setOnClickListener {
            dialog.dismiss()
            deleteAccount()
        }

        // The width is set after show() because the dialog window only applies its final layout
        // once shown; on a 1080 px wide screen it becomes 864 px.
        dialog.show()

        // Set dialog width to 80% of screen width
        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * 0.8).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Each call starts a new deletion and registers a new observer on the returned LiveData, so
     * every state it emits produces one toast.
     */
    private fun deleteAccount() {
        userViewModel.deleteAccount().observe(viewLifecycleOwner) { resource ->
            when {
                // The loading state gives only a short toast; the delete button stays enabled
                // while the request runs.
                resource.isLoading() -> {
                    // Show loading state
                    Toast.makeText(
                        requireContext(), getString(R.string.deleting_account), Toast.LENGTH_SHORT
                    ).show()
                }

                resource.isSuccess() -> {
                    Toast.makeText(
                        requireContext(), getString(R.string.account_deleted), Toast.LENGTH_SHORT
                    ).show()
                }

                else -> {
                    // Every state that is neither loading nor success lands here, showing the
                    // resource's own message when present and the generic failure text otherwise.
                    Toast.makeText(
                        requireContext(),
                        resource.message ?: getString(R.string.delete_account_failed),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * The broad catch also covers ActivityNotFoundException, which startActivity throws when no
     * app can open the URL.
     */
    private fun openWebUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Open Website Error", Toast.LENGTH_SHORT).show()
        }
    }

    private fun contactSupport() {
        try {
            // ACTION_SENDTO with a mailto URI matches only apps that handle mailto, so the chooser
            // offers email clients rather than every share target.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:" + Constants.SUPPORT_EMAIL)
                putExtra(Intent.EXTRA_SUBJECT, "ReLens App Support")
            }
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "No Email Client", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Uses the same inflate-then-size pattern as the delete dialog, with the width fixed at 80
     * percent after show().
     */
    private fun showAboutDialog() {
        val dialog = AlertDialog.Builder(
            requireContext(),
            R.style.Theme_ReLens_Dialog
        ).create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_about, null)
        dialog.setView(dialogView)

        val appName = getAppName()
        val version = getAppVersion()

        dialogView.findViewById<TextView>(R.id.title).text =
            getString(R.string.about_title, appName)
        // about_message is formatted with the version first and the app name second, so its
        // placeholders must keep that order; the result is parsed as HTML.
        dialogView.findViewById<TextView>(R.id.message).apply {
            text = Html.fromHtml(
                getString(R.string.about_message, version, appName),
                Html.FROM_HTML_MODE_LEGACY
            )
            setLinkTextColor(resources.getColor(R.color.primary, null))
            // Without LinkMovementMethod the links produced by fromHtml would render but could not
            // be tapped.
            movementMethod = LinkMovementMethod.getInstance()
        }
        dialogView.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        // Set dialog width to 80% of screen width
        val displayMetrics = resources.displayMetrics
        val width = (displayMetrics.widthPixels * 0.8).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Only "zh" and "en" get their own label; any other persisted value, including
     * "follow_system", shows the Auto label.
     */
    private fun updateLanguageDisplay() {
        val currentLocale = LocaleHelper.getPersistedLocale(requireContext())
        val languageText = when (currentLocale) {
            "zh" -> getString(R.string.language_chinese)
            "en" -> getString(R.string.language_english)
            else -> getString(R.string.language_auto)
        }
        binding.languageText.text = languageText
    }

    /**
     * The list order Auto, Chinese, English must match both currentIndex and the which-to-locale
     * mapping below, since all three rely on index positions.
     */
    private fun showLanguageDialog() {
        val currentLocale = LocaleHelper.getPersistedLocale(requireContext())
        val languages = arrayOf(
            getString(R.string.language_auto),
            getString(R.string.language_chinese),
            getString(R.string.language_english)
        )
        val currentIndex = when (currentLocale) {
            "zh" -> 1
            "en" -> 2
            else -> 0
        }

        // Updated on each row tap and read only when Confirm is pressed, so Cancel discards the
        // choice.
        var selectedLocale = currentLocale

        val dialog = MaterialAlertDialogBuilder(
            requireContext(),
            R.style.Theme_ReLens_Dialog
        ).setTitle(getString(R.string.language_settings))
            .setBackground(resources.getDrawable(R.drawable.bg_rounded_dialog, null))
            .setSingleChoiceItems(languages, currentIndex) { _, which ->
                selectedLocale = when (which) {
                    // Example: a persisted "en" preselects index 2; tapping index 1 sets "zh", and
                    // Confirm then saves it and recreates the activity.
                    1 -> "zh"
                    2 -> "en"
                    else -> "follow_system"
                }
            }.setPositiveButton(getString(R.string.confirm)) { di, _ ->
                if (selectedLocale != currentLocale) {
                    // Apply language change
                    LocaleHelper.setLocale(requireContext(), selectedLocale)
                    updateLanguageDisplay()

                    // Choosing Auto cannot be applied by recreation alone, so the user is asked to
                    // restart the app instead.
                    if (selectedLocale == "follow_system") {
                        showRestartDialog()
                    } else {
                        // Restart an activity for immediate language change
                        requireActivity().recreate()
                    }

                }
                di.dismiss()
            }.setNegativeButton(getString(R.string.cancel)) { di, _ ->
                di.dismiss()
            }.create()

        // Set dialog background
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_dialog)

        // Styling comes after show() because the title, list rows and buttons are created when the
        // dialog is shown; before that getButton returns null.
        dialog.show()
        // Set title text color
        val titleId = dialog.context.resources.getIdentifier("alertTitle", "id", "android")
        dialog.findViewById<TextView>(titleId)?.setTextColor(dialog.context.getColor(R.color.primary))

        // Set all list items text color
        dialog.listView?.let { listView ->
            for (i in 0 until listView.childCount) {
                (listView.getChildAt(i) as? TextView)
                    ?.setTextColor(dialog.context.getColor(R.color.primary))
            }
            // Monitor list changes to ensure new views also have correct color
            listView.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                // Rows that the list creates after this point never pass through the loop above,
                // so this listener gives them the same color as they are attached.
                override fun onChildViewAdded(parent: View?, child: View?) {
                    (child as? TextView)?.setTextColor(dialog.context.getColor(R.color.primary))
                }

                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
        }

        // Set button colors
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
            ?.setTextColor(dialog.context.getColor(R.color.primary))
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)
            ?.setTextColor(dialog.context.getColor(R.color.primary))
    }

    /**
     * Restart now hands off to LocaleHelper.restartApp; Restart later has a null listener, so it
     * only dismisses the dialog.
     */
    private fun showRestartDialog() {
        val dialog =
            MaterialAlertDialogBuilder(
                requireContext(),
                R.style.Theme_ReLens_Dialog
            ).setMessage(getString(R.string.language_change_restart))
                .setBackground(resources.getDrawable(R.drawable.bg_rounded_dialog, null))
                .setPositiveButton(getString(R.string.restart_now)) { _, _ ->
                    LocaleHelper.restartApp(requireActivity())
                }.setNegativeButton(getString(R.string.restart_later), null).create()

        // Set dialog background
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_rounded_dialog)

        dialog.show()

        // Set message text color
        dialog.findViewById<TextView>(android.R.id.message)
            ?.setTextColor(dialog.context.getColor(R.color.primary))

        // Set button colors and backgrounds
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)?.apply {
            setTextColor(context.getColor(R.color.primary))
            background = resources.getDrawable(R.drawable.bg_rounded_button, null)
            // The padding values are raw pixels, so the padding looks smaller on denser screens.
            setPadding(24, 8, 24, 8)
        }
        dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE)?.apply {
            setTextColor(context.getColor(R.color.primary))
            background = resources.getDrawable(R.drawable.bg_rounded_button, null)
            setPadding(24, 8, 24, 8)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be released while the fragment instance
        // remains; any later use of binding throws.
        _binding = null
    }
}
