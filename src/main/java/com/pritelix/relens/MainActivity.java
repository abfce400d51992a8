package com.pritelix.relens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pritelix.relens.util.LocaleHelper;

/**
 * The entry Activity for the application.
 * Its sole responsibility is to immediately navigate the user to the
 * main screen.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";

    /**
     * Passes the base context through LocaleHelper before the activity reads any resources from
     * it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // 应用语言设置
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(newBase));
        Log.d(TAG, "attachBaseContext: 应用语言设置");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 确保语言设置应用
        LocaleHelper.INSTANCE.onAttach(this);
        
        // The target is named by a string, so a missing or renamed class fails only at run time
        // and ends in the catch block.
        try {
            // Immediately launch the main screen and close this activity.
            final Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.pritelix.relens.ui.MainActivity");
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "启动主界面失败", Toast.LENGTH_LONG).show();
            // The activity finishes on both paths, so it never stays on screen.
            finish();
        }
    }
    
    @Override
    protected void onResume() {
        // The locale is applied again on every resume, not only at creation.
        super.onResume();
        
        // 每次恢复时再次应用语言设置
        LocaleHelper.INSTANCE.onAttach(this);
        Log.d(TAG, "onResume: 重新应用语言设置");
    }
}
