/*
 * Hosts the app's navigation graph and keeps the bottom navigation bar in step with it. The chosen
 * language is applied at three points: when the base context is attached, in onCreate before the
 * layout is inflated, and on every resume. onCreate hands the database to RetrofitClient on a
 * background thread and loads the graph into the host fragment. It also registers a destination
 * listener that shows the bar only on the two root pages and keeps the matching item checked. The
 * first resume schedules the privacy check, and the back key closes the activity from either root
 * page.
 */
package com.pritelix.relens.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavOptions;
import androidx.navigation.fragment.NavHostFragment;

import com.pritelix.relens.R;
import com.pritelix.relens.data.api.RetrofitClient;
import com.pritelix.relens.data.db.AppDatabase;
import com.pritelix.relens.databinding.ActivityMainBinding;
import com.pritelix.relens.util.LocaleHelper;
import com.pritelix.relens.util.PrivacyPolicyHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity implements BottomNavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainActivity";
    private ActivityMainBinding binding;
    private NavController navController;
    /**
     * Cleared by the first onResume, so the privacy check is scheduled once per activity instance;
     * a recreated activity starts with true again.
     */
    private boolean isFirstResume = true;

    /**
     * The wrapped context returned by LocaleHelper must reach super before any resources are
     * loaded, which is why it is applied here and not only in onCreate.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // 使用LocaleHelper应用语言设置
        super.attachBaseContext(LocaleHelper.INSTANCE.onAttach(newBase));
        Log.d(TAG, "attachBaseContext: 应用语言设置");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 在setContentView之前再次应用语言设置，确保UI加载前语言已经正确设置
        LocaleHelper.INSTANCE.onAttach(this);
        
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        
        // 在后台线程初始化RetrofitClient的数据库和缓存
        new Thread(() -> {
            // 初始化RetrofitClient的数据库和缓存
            RetrofitClient.setAppDatabase(AppDatabase.getInstance(this));
            // The database is handed over before the token refresh runs. The thread is not tied to
            // the activity and nothing waits for it, so main-thread code may run before the token
            // is refreshed.
            RetrofitClient.updateCachedToken();
        }).start();

        // 设置导航控制器
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // When the host fragment is missing, navController stays null; isRootDestination then
        // returns false, so the back key keeps its default handling.
        if (navHostFragment != null) {
            navController = navHostFragment.getNavController();
            
            // 设置导航图
            navController.setGraph(R.navigation.nav_graph);
            
            // 设置底部导航的点击监听
            binding.bottomNavigation.setOnNavigationItemSelectedListener(this);
            
            // 监听导航变化，以控制底部导航栏的显示
            navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
                // Each destination change, including those made through the bottom bar, recomputes
                // the bar's visibility and its checked item.
                updateBottomNavigation(destination);
            });
        } else {
            Log.e(TAG, "NavHostFragment not found");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // 第一次resume时展示隐私政策
        if (isFirstResume) {
            isFirstResume = false;
            // The check runs 500 ms later on the main thread, after the activity has resumed, and
            // the lambda holds this activity until then.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (!PrivacyPolicyHelper.isPrivacyAgreed(this)) {
                    PrivacyPolicyHelper.showPrivacyDialog(this, agreed -> {
                        // Only a refusal finishes the activity; agreeing leaves the current page
                        // as it is.
                        if (!agreed) {
                            // 用户不同意隐私政策，关闭应用
                            finish();
                        }
                    });
                }
            }, 500); // 延迟500毫秒展示
        }
        
        // 确保语言设置正确应用
        LocaleHelper.INSTANCE.onAttach(this);
        Log.d(TAG, "onResume: 重新应用语言设置");
    }
    
    /**
     * Back on either root page finishes the activity and consumes the key, even if the other root
     * page sits below it on the back stack; on any other page the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 监听返回键按钮事件
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 如果是主页根，则退出应用
            if (isRootDestination()) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * 判断当前是否在根页面（最底层导航页）
     */
    private boolean isRootDestination() {
        // Returns false with no controller or no current destination, so callers treat that state
        // as a sub-page.
        if (navController == null || navController.getCurrentDestination() == null) {
            return false;
        }
        
        int currentDestinationId = navController.getCurrentDestination().getId();
        
        // 照片选择页面和我的页面是根页面
        return currentDestinationId == R.id.navigation_photo ||
                currentDestinationId == R.id.navigation_profile;
    }
    
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // popBackStack(id, false) keeps the target and drops everything above it. If the target is
        // not on the stack, nothing is popped, and navigate pushes the page; if it is, the target
        // is now on top and the single-top navigate pushes no second copy.
        int id = item.getItemId();
        NavOptions singleTop = new NavOptions.Builder().setLaunchSingleTop(true).build();
        
        // 使用NavController处理底部导航点击
        if (id == R.id.navigation_photo) {
            // 先弹出返回栈中该页面之上的所有条目
            navController.popBackStack(R.id.navigation_photo, false);
            // 然后导航到照片选择页面
            navController.navigate(R.id.navigation_photo, null, singleTop);
            // Returning true lets the bar show the tapped item as selected; any other item id
            // returns false and leaves the selection unchanged.
            return true;
        } else if (id == R.id.navigation_profile) {
            // 先弹出返回栈中该页面之上的所有条目
            navController.popBackStack(R.id.navigation_profile, false);
            // 然后导航到个人资料页面
            navController.navigate(R.id.navigation_profile, null, singleTop);
            return true;
        }
        
        return false;
    }
    
    /**
     * 根据当前目的地更新底部导航状态
     */
    private void updateBottomNavigation(NavDestination destination) {
        // Visibility comes from isRootDestination, which reads the controller's current
        // destination, while the checked item comes from this destination's id.
        int destinationId = destination.getId();
        
        // 只有在根页面才显示底部导航
        if (isRootDestination()) {
            binding.bottomNavigation.setVisibility(View.VISIBLE);
            
            // 更新选中状态
            if (destinationId == R.id.navigation_photo) {
                binding.bottomNavigation.getMenu().findItem(R.id.navigation_photo).setChecked(true);
            } else if (destinationId == R.id.navigation_profile) {
                binding.bottomNavigation.getMenu().findItem(R.id.navigation_profile).setChecked(true);
            }
        } else {
            // Example: moving to photoRestoreFragment hides the bar and checks the photo item, so
            // the bar already shows the right tab when a root page is reached again. Ids in
            // neither group leave the check as it was.
            binding.bottomNavigation.setVisibility(View.GONE);
            
            // 隐藏底部导航栏时，按子页面所属功能保持对应的选中项
            if (isPhotoRelatedDestination(destinationId)) {
                binding.bottomNavigation.getMenu().findItem(R.id.navigation_photo).setChecked(true);
            } else if (isProfileRelatedDestination(destinationId)) {
                binding.bottomNavigation.getMenu().findItem(R.id.navigation_profile).setChecked(true);
            }
        }
    }
    
    /**
     * 判断目标ID是否与照片功能相关
     */
    private boolean isPhotoRelatedDestination(int destinationId) {
        // 判断id是否为照片功能相关的页面ID
        return destinationId == R.id.photoSelectionFragment ||
               destinationId == R.id.photoRestoreFragment ||
               destinationId == R.id.portraitMattingFragment ||
               destinationId == R.id.photoCompareFragment;
    }
    
    /**
     * 判断目标ID是否与个人资料功能相关
     */
    private boolean isProfileRelatedDestination(int destinationId) {
        // 判断id是否为个人资料功能相关的页面ID
        return destinationId == R.id.loginFragment ||
               destinationId == R.id.registerFragment ||
               destinationId == R.id.resetPasswordFragment;
    }
}
