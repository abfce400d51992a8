/*
 * Records and reports whether the user accepted the user agreement and privacy policy.
 * showPrivacyDialog asks only when the system language starts with zh, showing a non-cancelable
 * dialog whose two linked titles open the hosted pages. Accepting saves the choice and reports
 * true; refusing reports false and finishes the activity. In any other language the callback gets
 * true at once and nothing is saved, so isPrivacyAgreed stays false there.
 */
package com.pritelix.relens.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pritelix.relens.R;

/**
 * 隐私协议帮助类
 */
public class PrivacyPolicyHelper {
    private static final String PREF_NAME = "privacy_settings";
    private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

    /**
     * 回调接口
     */
    public interface OnPrivacyCallback {
        void onPrivacyResult(boolean isAgreed);
    }

    /**
     * 是否已同意隐私协议
     */
    public static boolean isPrivacyAgreed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false when nothing has been saved, for example on first launch or after app
        // data is cleared.
        return prefs.getBoolean(KEY_PRIVACY_AGREED, false);
    }

    /**
     * 保存隐私协议同意状态
     */
    public static void setPrivacyAgreed(Context context, boolean agreed) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_PRIVACY_AGREED, agreed).apply();
    }
    
    /**
     * 检查系统语言是否为中文
     */
    public static boolean isChineseLanguage() {
        // Reads the system-wide configuration, not the app's, and uses startsWith, so every
        // Chinese region variant counts as Chinese.
        return Resources.getSystem().getConfiguration().locale.getLanguage().startsWith("zh");
    }

    /**
     * 显示隐私协议对话框
     */
    public static void showPrivacyDialog(Activity activity, OnPrivacyCallback callback) {
        // 非中文环境直接返回true
        if (!isChineseLanguage()) {
            if (callback != null) {
                callback.onPrivacyResult(true);
            }
            return;
        }
        
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps do not close it, so the user has to pick one of the two
        // buttons.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            // Example: on a screen 1080 pixels wide the dialog is 918 pixels wide.
            params.width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            window.setAttributes(params);
        }

        // The layout must contain privacy_content, btn_agree and btn_disagree; if one is missing,
        // the later calls on it fail.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_policy, null);
        dialog.setContentView(view);

        TextView privacyContent = view.findViewById(R.id.privacy_content);
        TextView agreeButton = view.findViewById(R.id.btn_agree);
        TextView disagreeButton = view.findViewById(R.id.btn_disagree);

        // 设置内容和可点击的协议链接
        String content = "您需要同意用户协议与隐私政策后才能继续使用" + activity.getString(R.string.app_name) + "。\n\n" +
                "如您不同意，我们将无法为您提供服务。\n\n" +
                "您可通过阅读《用户协议》和《隐私政策》来了解详细信息。\n";

        SpannableString spannableString = new SpannableString(content);
        
        ClickableSpan userAgreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.getUserAgreementUrl()));
                activity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // The link is drawn blue and underlined whatever the theme's link colour is.
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };

        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.getPrivacyPolicyUrl()));
                activity.startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.BLUE);
                ds.setUnderlineText(true);
            }
        };

        // indexOf finds each linked title in the text; if either title is removed from content it
        // returns -1 and setSpan rejects the range, so both titles must stay.
        int userAgreementStart = content.indexOf("《用户协议》");
        int userAgreementEnd = userAgreementStart + "《用户协议》".length();
        
        int privacyPolicyStart = content.indexOf("《隐私政策》");
        int privacyPolicyEnd = privacyPolicyStart + "《隐私政策》".length();

        spannableString.setSpan(userAgreementClickableSpan, userAgreementStart, userAgreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(privacyPolicyClickableSpan, privacyPolicyStart, privacyPolicyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyContent.setText(spannableString);
        // LinkMovementMethod makes the spans respond to taps; without it the titles are styled but
        // cannot be clicked.
        privacyContent.setMovementMethod(LinkMovementMethod.getInstance());

        // 设置按钮点击事件
        agreeButton.setOnClickListener(v -> {
            // The choice is saved before the callback runs, so the callback can already read
            // isPrivacyAgreed as true.
            setPrivacyAgreed(activity, true);
            if (callback != null) {
                callback.onPrivacyResult(true);
            }
            dialog.dismiss();
        });

        // Refusal is not saved; the callback runs before dismiss and finish, so it still sees the
        // activity alive.
        disagreeButton.setOnClickListener(v -> {
            if (callback != null) {
                callback.onPrivacyResult(false);
            }
            dialog.dismiss();
            // 关闭当前Activity
            activity.finish();
        });

        dialog.show();
    }
}
