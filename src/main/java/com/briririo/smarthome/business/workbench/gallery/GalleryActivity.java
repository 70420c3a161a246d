/*
 * Shows the app's local photo album as a tabbed pager whose only page is a LocalFragment, with a
 * toolbar action that switches a select mode on and off. Select mode is kept in the public static
 * isSelectMode so that LocalByMonthActivity reads and flips the same flag. Turning it on shows a
 * bottom bar with share and delete buttons. Delete is handed to LocalFragment.deleteSelected, and
 * turning select mode off clears the fragment's selections. onResume redraws the toolbar label and
 * bottom bar from the flag, because another screen may have changed it.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.workbench.gallery.adapter.FragmentTabAdapter;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册 本地云存储
 */
public class GalleryActivity extends BaseActivity {
    /**
     * Process-wide select-mode flag, also written by LocalByMonthActivity, so leaving select mode
     * on one screen leaves it off on the other; toggleSelectMode flips it and onResume and
     * LocalByMonthActivity.initToolbar read it.
     */
    public static boolean isSelectMode;
    private Toolbar toolbar;
    private TextView titleView;
    private TextView rightTextView;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private List<Fragment> fragments;

    private FragmentTabAdapter tabAdapter;

    private List<String> tabTitles = new ArrayList<>();

    /**
     * Kept apart from the fragments list so that clicks and toggleSelectMode can call
     * deleteSelected and clearSelection on it directly.
     */
    private LocalFragment localFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        rightTextView = (TextView) findView(R.id.tv_toolbar_right_content);
        tabLayout = (TabLayout) findView(R.id.tl_gallery);
        viewPager = (ViewPager) findView(R.id.vp_gallery);
        rightTextView.setText(R.string.gallerySelectLabel);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.galleryTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        // The bottom bar holds the share and delete buttons and is visible only while select mode
        // is on.
        bottomBar = (FrameLayout) findView(R.id.fl_bottom_bar);
        shareButton = (ImageView) findView(R.id.iv_share);
        deleteButton = (ImageView) findView(R.id.iv_delete);
    }

    private FrameLayout bottomBar;
    private ImageView shareButton;
    private ImageView deleteButton;

    @Override
    protected void initViews() {
        setClickListener(rightTextView);
        setDebounceClick(shareButton);
        setClickListener(deleteButton);

    }

    @Override
    protected void initData() {
        // Reset on each creation so the album always opens outside select mode, even if the static
        // flag was left on earlier in the process.
        isSelectMode = false;
        fragments = new ArrayList<>();
        localFragment = LocalFragment.newInstance();
        fragments.add(localFragment);

        tabTitles = new ArrayList<>();
        tabTitles.add(getResources().getString(R.string.galleryLocalTab));
        tabTitles.add(getResources().getString(R.string.galleryCloudTab));
        tabTitles.add(getResources().getString(R.string.galleryLocalTab));
        tabTitles.add(getResources().getString(R.string.galleryCloudTab));
        // The adapter is given one fragment but four titles.
        tabAdapter = new FragmentTabAdapter(getSupportFragmentManager(), fragments, tabTitles);
        viewPager.setAdapter(tabAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only the first tab offers the select action; moving to any other tab first
                // leaves select mode, which clears the selections and hides the bottom bar, and
                // then hides the toolbar action.
                if (tab.getPosition() == 0) {
                    rightTextView.setVisibility(View.VISIBLE);
                } else {
                    if (isSelectMode) {
                        toggleSelectMode();
                    }
                    rightTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The tab strip is hidden, so the user only sees the pager and its single local page.
        tabLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                break;
            case R.id.iv_delete:
                // Deletion, along with its confirmation dialog and reload, is done by the
                // fragment, which holds the loaded items and their selection flags.
                localFragment.deleteSelected();
                break;
            case R.id.tv_toolbar_right_content:
                toggleSelectMode();
                break;
        }
    }

    /**
     * Flips the shared flag and updates the toolbar label and bottom bar to match; only the
     * on-to-off direction clears selections in the fragment.
     */
    private void toggleSelectMode() {
        isSelectMode = !isSelectMode;
        if (isSelectMode) {
            rightTextView.setText(R.string.galleryCancel);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setText(R.string.gallerySelectLabel);
            localFragment.clearSelection();
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isSelectMode) {
            rightTextView.setText(R.string.galleryCancel);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setText(R.string.gallerySelectLabel);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // localFragment is only assigned in initData, hence the null check before forwarding
        // onDestroy to it.
        if (localFragment != null) {
            localFragment.onDestroy();
        }
    }
}
