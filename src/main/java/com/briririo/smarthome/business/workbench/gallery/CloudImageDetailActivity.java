/*
 * Shows cloud snapshots full screen in a swipeable pager, starting at the position passed by
 * intent and titling each page with its date and time. initData reads the "urllist" and "position"
 * extras and creates at most four pinch-zoom views. ImagePagerAdapter reuses those views by
 * position modulo four while Glide loads each page's file path into them. Swiping updates
 * currentPosition and the title through the page-change listener. In landscape the window goes
 * full screen and the toolbar is hidden.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.workbench.gallery.adapter.CloudPinchImageView;
import com.briririo.smarthome.business.workbench.gallery.bean.CloudAlbumBean;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.ArrayList;
import java.util.List;

public class CloudImageDetailActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private ImageView shareIcon;
    private ImageView deleteIcon;
    private ViewPager viewPager;

    private ArrayList<CloudAlbumBean> imageList;
    /**
     * Pool of reusable image views, one per slot; its size is pinchCount, never more than four.
     */
    private List<View> pinchViews;
    /**
     * pinchCount is the smaller of four and the list size; currentPosition tracks the page shown
     * and feeds the title.
     */
    private int pinchCount, currentPosition;
    /**
     * Read once per instance; "zh_CN" selects the resource month names in formatDate, and any
     * other value uses the built-in English abbreviations.
     */
    private String language=MyApplication.getLanguage();

    ImagePagerAdapter pagerAdapter;
    /**
     * Glide options built in initToolbar; the same placeholder shows while loading and on error.
     */
    private RequestOptions options;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_detail);

        int orientation = getResources().getConfiguration().orientation;
        // In landscape only, the fullscreen flag and the hidden toolbar leave the whole screen to
        // the pager.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            toolbar.setVisibility(View.GONE);
        }
    }


    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        // Multi-line so the date and the time can sit on separate lines of the title.
        titleView.setSingleLine(false);

        shareIcon = findView(R.id.iv_toolbar_sub_icon);
        shareIcon.setImageResource(R.mipmap.icon_share_white);
        // Both toolbar icons start hidden; only the delete icon has a branch in onViewClick.
        shareIcon.setVisibility(View.GONE);

        deleteIcon = findView(R.id.iv_toolbar_icon);
        deleteIcon.setImageResource(R.mipmap.icon_delete_white);
        deleteIcon.setVisibility(View.GONE);

        viewPager = findView(R.id.vp_imagedetail);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.galleryTitle));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
         options = new RequestOptions()
                .placeholder(R.mipmap.default_picture )
                .error(R.mipmap.default_picture);
    }

    @Override
    protected void initViews() {
        setDebounceClick(shareIcon);
        setDebounceClick(deleteIcon);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Page changes keep currentPosition in step with the pager and refresh the title.
                currentPosition = i;
                showTitle(currentPosition);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


    }

    @Override
    protected void initData() {
        imageList = (ArrayList<CloudAlbumBean>) getIntent().getSerializableExtra("urllist");
        currentPosition = getIntent().getIntExtra("position", 0);
        // The "urllist" extra must be present; its size bounds the pager and the pool.
        pinchViews = new ArrayList<>(imageList.size());

        // With two images pinchCount is 2; with ten it is 4.
        if (imageList.size() >= 4) {
            pinchCount = 4;
        } else {
            pinchCount = imageList.size();
        }
        for (int i = 0; i < pinchCount; i++) {
            CloudPinchImageView pinchImageView = new CloudPinchImageView(this);
            pinchViews.add(pinchImageView);
        }

        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The position must lie within the list, since showTitle reads imageList at that index.
        viewPager.setCurrentItem(currentPosition);
        showTitle(currentPosition);

    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_toolbar_icon:
                onDeleteClick();
                break;
        }
    }

    private void showTitle(int position) {
        String title = formatDate(position);
        // formatDate returns an empty string when the date has fewer than three parts, and the
        // default gallery title is shown instead.
        if ("".equals(title)) {
            titleView.setText(getString(R.string.galleryTitle));
        } else {
            Spannable span = new SpannableString(title);
            // The span runs from the line break to the end, so the time line is drawn at 70% size;
            // in "Mar yyyy,dd\nhh:mm" only "\nhh:mm" shrinks.
            int splitPos = title.lastIndexOf("\n");
            span.setSpan(new RelativeSizeSpan(0.7f), splitPos, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(span);
        }
    }

    private String formatDate(int position) {
        // English month abbreviations indexed from zero; the numeric month minus one selects the
        // entry.
        String mmmmStr[]={"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sept","Oct","Nov","Dec"};
        String[] monthStrArray = getResources().getStringArray(R.array.galleryStringMonthsJan);

        CloudAlbumBean camera = imageList.get(position);
        String date = camera.getDt();
        String time = camera.getTm();
        // Dates are expected as three dash-separated parts: year, month and day. The month must
        // parse as a number from 1 to 12, or the array lookup fails.
        String[] dateItems = date.split("-");

        if (dateItems.length < 3) {
            return "";
        }

        // For zh_CN the order is year, resource month name, then day, with a fixed character after
        // the year and after the day, and the time on the next line.
        if(("zh_CN").equals(language)){

            return dateItems[0] + "\u5e74" + monthStrArray[Integer.parseInt(dateItems[1]) - 1]
                    + dateItems[2] + "\u65e5\n" + time;


        }else {

            // Otherwise the order is abbreviated month, year, comma, day, then the time on a new
            // line; a date of yyyy-03-dd gives "Mar yyyy,dd".
            return mmmmStr[Integer.parseInt(dateItems[1]) - 1]+" "+dateItems[0]+","+ dateItems[2]
                    + "\n" + time;
        }

    }

    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages four apart share one pooled view: position 5 uses slot 1, as does position 1.
            // With fewer than four images the slot equals the position, which stays below
            // pinchCount.
            int curKey = position % 4;
            CloudPinchImageView pinchImageView = (CloudPinchImageView) pinchViews.get(curKey);
            ViseLog.e(curKey+"---");

            String url = imageList.get(position).getFilePath();
            // Glide loads the item's file path into the reused view, replacing whatever that slot
            // showed before.
            Glide.with(CloudImageDetailActivity.this).load(url)
                    .apply(options)
                    .into(pinchImageView);

            // A pooled view may still sit in a container from an earlier page, so it is detached
            // first, because adding a view that already has a parent throws.
            ViewGroup parent = (ViewGroup) pinchImageView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            container.addView(pinchImageView);

            return pinchImageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is found by the same modulo slot as in instantiateItem and removed from the
            // container.
            int curKey = position % 4;
            CloudPinchImageView pinchImageView = (CloudPinchImageView) pinchViews.get(curKey);
            container.removeView(pinchImageView);

        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: pages are always rebuilt
            return -2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity is the match
            // test.
            return view == object;
        }
    }

    private void onDeleteClick() {
    }

}
