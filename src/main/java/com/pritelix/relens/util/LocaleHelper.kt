/*
 * Stores the user's language choice ("zh", "en" or "follow_system") in shared preferences and
 * applies it to contexts and resources. onAttach reads the saved value and passes it to setLocale.
 * setLocale saves it again, resolves follow_system to the system language and maps the result to a
 * Locale. It then sets the JVM default, updates both the given context's resources and the system
 * Resources, and returns a context built from the new configuration. restartApp relaunches the app
 * and ends the process so screens come back in the new language.
 */
package com.pritelix.relens.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import android.util.Log
import java.util.Locale

/**
 * 应用语言设置工具类
 * 
 * 支持中文、英文和跟随系统三种模式
 */
object LocaleHelper {
    
    /**
     * Preference key for the chosen language code; getPersistedLocale falls back to FOLLOW_SYSTEM
     * when the key is absent.
     */
    private const val SELECTED_LANGUAGE = "Locale.Helper.Selected.Language"
    private const val FOLLOW_SYSTEM = "follow_system"
    
    private const val CHINESE = "zh"
    private const val ENGLISH = "en"
    private const val TAG = "LocaleHelper"
    
    /**
     * 在Application或Activity的attachBaseContext中调用
     * 用于应用语言设置
     */
    fun onAttach(context: Context): Context {
        val lang = getPersistedLocale(context)
        Log.d(TAG, "onAttach: 当前保存的语言设置: $lang")
        // setLocale writes the value back to preferences even though it was just read, so each
        // attach also performs one synchronous commit.
        return setLocale(context, lang)
    }
    
    /**
     * 获取系统首选语言
     */
    fun getSystemLocale(context: Context): String {
        // 使用非弃用的方式获取系统原始语言设置
        val config = context.createConfigurationContext(Configuration()).resources.configuration
        
        // Only the first, most preferred locale is used; Locale.getDefault() is the fallback if
        // that entry is null.
        val systemLocale = config.locales[0] ?: Locale.getDefault()
        
        Log.d(TAG, "getSystemLocale: 系统原始语言: ${systemLocale.language}")
        // Only the language part is returned, so both "zh-TW" and "zh-CN" come back as "zh".
        return systemLocale.language
    }
    
    /**
     * 设置应用语言
     * 
     * @param context 上下文
     * @param language 语言代码，可选值：
     *                 - "zh" (中文)
     *                 - "en" (英文)
     *                 - "follow_system" (跟随系统)
     */
    fun setLocale(context: Context, language: String): Context {
        Log.d(TAG, "setLocale: 设置语言: $language")
        // Saved before resolution, so "follow_system" stays stored and is resolved afresh on every
        // call.
        persist(context, language)
        
        // 如果是跟随系统，获取系统语言
        val actualLanguage = if (language == FOLLOW_SYSTEM) {
            getSystemLocale(context)
        } else {
            language
        }
        
        Log.d(TAG, "setLocale: 实际使用的语言: $actualLanguage")
        
        // 创建新的Locale
        val newLocale = when (actualLanguage) {
            // Anything other than "zh" or "en" becomes English: follow_system on a system set to
            // "fr" resolves to "fr" and then to Locale.ENGLISH, while "zh" always maps to
            // Simplified Chinese whatever the region.
            CHINESE -> Locale.SIMPLIFIED_CHINESE
            ENGLISH -> Locale.ENGLISH
            else -> Locale.ENGLISH // 默认英文
        }
        
        try {
            // 设置默认Locale
            Locale.setDefault(newLocale)
            
            // 获取资源
            val resources = context.resources
            // A copy is edited so the live configuration is only changed through
            // updateConfiguration.
            val configuration = Configuration(resources.configuration)
            
            // 更新配置中的Locale
            configuration.setLocales(LocaleList(newLocale))
            
            // 更新布局方向
            configuration.setLayoutDirection(newLocale)
            
            // 应用配置到资源
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
            
            // 重要：创建新的Context来应用新的语言环境
            val newContext = context.createConfigurationContext(configuration)
            
            // Callers must use the returned context, for example by returning it from
            // attachBaseContext, for its resources to show the new language.
            Log.d(TAG, "setLocale: 设置后的语言环境: ${newContext.resources.configuration.locales[0].language}")
            
            // 也更新Resources
            updateResources(context, newLocale)
            
            return newContext
        } catch (e: Exception) {
            Log.e(TAG, "setLocale: 设置语言失败", e)
            // On failure the original context comes back, though the preference and possibly the
            // default Locale have already been changed.
            return context
        }
    }
    
    /**
     * 获取保存的语言设置
     */
    fun getPersistedLocale(context: Context): String {
        val preferences = getPreferences(context)
        // The elvis handles a null from getString; a missing key already yields FOLLOW_SYSTEM
        // through the default argument.
        val language = preferences.getString(SELECTED_LANGUAGE, FOLLOW_SYSTEM) ?: FOLLOW_SYSTEM
        Log.d(TAG, "getPersistedLocale: 读取保存的语言设置: $language")
        return language
    }
    
    /**
     * 保存语言设置
     */
    private fun persist(context: Context, language: String) {
        Log.d(TAG, "persist: 保存语言设置: $language")
        // Because commit() writes synchronously, the value is on disk before restartApp ends the
        // process.
        val preferences = getPreferences(context)
        // 使用commit()立即写入
        preferences.edit().putString(SELECTED_LANGUAGE, language).commit()
    }
    
    /**
     * 更新Resources对象中的语言配置
     */
    private fun updateResources(context: Context, locale: Locale) {
        try {
            val resources = context.resources
            val configuration = Configuration(resources.configuration)
            
            configuration.setLocales(LocaleList(locale))
            configuration.setLayoutDirection(locale)
            
            @Suppress("DEPRECATION")
            resources.updateConfiguration(configuration, resources.displayMetrics)
            
            // 也更新Resources.getSystem()的配置
            val system = Resources.getSystem()
            // The same locale is also pushed into the process-wide system Resources, so code that
            // reads Resources.getSystem() sees it too.
            val systemConfiguration = Configuration(system.configuration)
            systemConfiguration.setLocales(LocaleList(locale))
            systemConfiguration.setLayoutDirection(locale)
            @Suppress("DEPRECATION")
            system.updateConfiguration(systemConfiguration, system.displayMetrics)
            
            Log.d(TAG, "updateResources: Resources已更新")
        } catch (e: Exception) {
            Log.e(TAG, "updateResources: 更新Resources失败", e)
        }
    }
    
    /**
     * 获取SharedPreferences
     */
    private fun getPreferences(context: Context): SharedPreferences {
        // The file name is the package name plus "_preferences", opened in private mode.
        return context.getSharedPreferences(
            "${context.packageName}_preferences",
            Context.MODE_PRIVATE
        )
    }
    
    /**
     * 重启应用以应用语言更改
     */
    fun restartApp(activity: Activity) {
        Log.d(TAG, "restartApp: 重启应用")
        // Launch intent for the app's own package, with flags that start it in a new task and
        // clear the old one; finishAffinity and exit(0) then end the process so the next onAttach
        // applies the saved language.
        val intent = activity.packageManager
            .getLaunchIntentForPackage(activity.packageName)
            ?.apply {
                // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK: 在新任务栈中启动并清除整个任务栈
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                // FLAG_ACTIVITY_CLEAR_TOP: 清除栈顶所有Activity
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // FLAG_ACTIVITY_RESET_TASK_IF_NEEDED: 必要时重置任务栈
                addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            }
        
        // 结束当前Activity及其所有父Activity
        activity.finishAffinity()
        
        // 启动新的Activity
        activity.startActivity(intent)
        
        // 退出当前进程
        Runtime.getRuntime().exit(0)
    }
}
