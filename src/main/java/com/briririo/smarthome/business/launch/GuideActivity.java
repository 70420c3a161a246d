/*
 * Full-screen guide shown on first launch. initData builds four centre-cropped ImageViews into a
 * ViewPagerSlide with swiping disabled, and a CountdownTimer advances the pages every 2 s,
 * wrapping from the last page back to the first. Pressing the start button writes false to
 * "sp_value_bool_first" and stores the version name. It then routes the same way as
 * SplashActivity.enterApp: a saved token plus cached user info opens the live list, and anything
 * else opens login. onDestroy cancels the timer.
 */
package com.briririo.smarthome.business.launch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.business.login.LoginActivity;
import com.briririo.smarthome.business.workbench.livelist.LiveViewListActivity;
import com.briririo.smarthome.framework.network.ServerPathConstants;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: GuideActivity
 * @Description: 引导页
 */

public class GuideActivity extends BaseActivity {
    private CountdownTimer timer;
    private int currentPage;//当前页码
    private List<View> pageViews;//引导页view的集合
    /**
     * Auto-play period in milliseconds, passed to CountdownTimer.start.
     */
    private final long SWITCH_DURACTION_TIME = 2000;

    private ViewPagerSlide viewPager;
    private Button startButton;
    private SpCache spCache;

    /**
     * Page order follows this array, and its length sets the wrap point in startAutoPlay.
     */
    private int[] imageResource = new int[]{
            R.mipmap.start_bg_1,
            R.mipmap.start_bg_2,
            R.mipmap.start_bg_3,
            R.mipmap.start_bg_4};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //无状态栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before content is added, which is why this runs ahead
        // of setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
    }

    @Override
    protected void initToolbar() {
        viewPager = (ViewPagerSlide) findView(R.id.in_viewpager);
        startButton = (Button) findView(R.id.bt_in_app);
    }

    @Override
    protected void initViews() {
        // Turns off touch swiping so pages change only through the auto-play timer.
        viewPager.setSlide(false);
        setDebounceClick(startButton);
        startAutoPlay();
    }

    @Override
    protected void initData() {
        // This is the same store SplashActivity.enterApp reads "sp_value_bool_first" from, with a
        // default of true.
        spCache = new SpCache(this, "sp_first_load");
        pageViews = new ArrayList<>();
        // One ImageView per resource, so the page count equals imageResource.length.
        for (int i = 0; i < imageResource.length; i++) {
            ImageView iv = new ImageView(this);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setImageResource(imageResource[i]);
            pageViews.add(iv);
        }
        GuidePagerAdapter adapter = new GuidePagerAdapter(pageViews);
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.bt_in_app:
                // Storing false here makes later launches skip the guide; the version name is kept
                // alongside it.
                spCache.put("sp_value_bool_first", false);
                spCache.put("sp_value_str_verion", VersionUtil.getVersionName(this));
                // Switches to the default store, where the login token and server host live.
                spCache = new SpCache(this);
                String token = spCache.get("sp_vlaue_token", "");
                if (StringUtil.isEmpty(token)) {
                    goToLogin();
                    return;
                } else {
                    // The fallback host is used only when no "sp_server_host" has been saved.
                    String serverHost = spCache.get("sp_server_host", "https://api.example/" + ServerPathConstants.SERVER_PATH + "/");
                    MemoryCache.getInstance().put("mcache_token", token);
                    MemoryCache.getInstance().put("mcache_expire", spCache.get("sp_value_expire", ""));
                    // User info is kept in a separate "sp_userinfo" store.
                    spCache = new SpCache(context, "sp_userinfo");
                    Object obj = spCache.get("sp_value_userinfo");
                    AppLogger.log("用户缓存: " + obj);
                    if (obj != null) {
                        // The cast assumes the cached object is a UserInfoResult.
                        UserInfoResult userInfoResult = (UserInfoResult) obj;
                        MemoryCache.getInstance().put("mcache_userinfo", userInfoResult);
                        // The network is initialised with the resolved host before the live list
                        // opens.
                        MyApplication.getInstance().initNetwork(serverHost);
                        goToLiveList();
                    } else {
                        goToLogin();
                    }

                }
                finish();
                break;
        }
    }


    /**
     * 跳转到登录页面
     */
    public void goToLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private void goToLiveList() {
        startActivity(new Intent(this, LiveViewListActivity.class));
        finish();
    }

    private void startAutoPlay() {
        timer = new CountdownTimer();
        timer.start(SWITCH_DURACTION_TIME, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long timeUp) {
                // With four pages, a tick at page 3 makes currentPage 4, which equals size, so 4 %
                // 4 resets it to 0.
                currentPage++;
                if (currentPage == pageViews.size()) {
                    //如果当前为最大页码，则到首页
                    currentPage = currentPage % pageViews.size();
                }
                // Passing false jumps to the page without the slide animation.
                viewPager.setCurrentItem(currentPage, false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks so they no longer drive the pager after the activity is gone.
        if (null != timer) {
            timer.cancel();
        }
    }
}
