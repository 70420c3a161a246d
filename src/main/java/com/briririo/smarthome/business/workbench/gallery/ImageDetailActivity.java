/*
 * Pages full-screen through a list of local image files passed in the launching intent, starting
 * at a given index. A ViewPager draws the pages with a pool of at most four PinchImageView
 * instances that are reused by index modulo the pool size. The toolbar title shows the capture
 * date and time, parsed from the current file's name. The delete icon opens a dialog and then
 * removes the current file from disk, tells the media scanner, and drops it from the list, closing
 * the screen when none are left.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.workbench.gallery.adapter.PinchImageView;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片详情
 */
public class ImageDetailActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private ImageView shareIcon;
    private ImageView deleteIcon;
    private ViewPager viewPager;

    /**
     * File paths from the "urllist" extra, used as File paths, as Uris and as delete targets;
     * removing an entry here shrinks the pager, because getCount reads this list.
     */
    private ArrayList<String> imageUrls;
    /**
     * Pool of reusable page views, holding viewCount entries.
     */
    private List<View> pinchViews;
    /**
     * Size of the view pool: the image count capped at 4.
     */
    private int viewCount;
    /**
     * Index of the page on screen, set from the intent and then by onPageSelected; buildTitleText
     * and deleteCurrentImage read it.
     */
    private int position;
    /**
     * Read once when the activity is built; only the exact value "zh_CN" selects the Chinese date
     * format in buildTitleText.
     */
    private String locale = MyApplication.getLanguage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        Configuration mConfiguration = getResources().getConfiguration(); //获取设置的配置信息
        int ori = mConfiguration.orientation;  //获取屏幕方向
        // In landscape the window goes fullscreen and the toolbar is hidden, so the image gets the
        // whole screen.
        if (ori == Configuration.ORIENTATION_LANDSCAPE) {
            //横屏  隐藏导航栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            toolbar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        titleView.setSingleLine(false);
        shareIcon = (ImageView) findView(R.id.iv_toolbar_sub_icon);
        shareIcon.setImageResource(R.mipmap.icon_share_white);
        // The share icon stays hidden; only the delete icon is shown.
        shareIcon.setVisibility(View.GONE);
        deleteIcon = (ImageView) findView(R.id.iv_toolbar_icon);
        deleteIcon.setImageResource(R.mipmap.icon_delete_white);
        deleteIcon.setVisibility(View.VISIBLE);
        viewPager = (ViewPager) findView(R.id.vp_imagedetail);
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
    }

    @Override
    protected void initViews() {

        setDebounceClick(shareIcon);
        setDebounceClick(deleteIcon);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The field is written before updateTitle because buildTitleText reads the field,
                // not its argument.
                ImageDetailActivity.this.position = position;
                updateTitle(position);
                ViseLog.e("当前页面" + ImageDetailActivity.this.position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void initData() {
        // The "urllist" extra must be present, since its size is read right away; the start index
        // defaults to 0.
        imageUrls = getIntent().getStringArrayListExtra("urllist");
        position = getIntent().getIntExtra("position", 0);
        pinchViews = new ArrayList<>(imageUrls.size());
        // Four views cover the pages a ViewPager keeps alive by default (the current one plus one
        // on each side) with one to spare, so slot i % 4 is never used by two live pages at once;
        // with fewer images the pool equals the image count.
        if (imageUrls.size() >= 4) {
            viewCount = 4;
        } else {
            viewCount = imageUrls.size();
        }
        for (int i = 0; i < viewCount; i++) {
            ViseLog.e(imageUrls.get(i));
            PinchImageView pinchImageView = new PinchImageView(this);
            pinchViews.add(pinchImageView);
        }
        pagerAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // The title is set explicitly for the starting page rather than relying on onPageSelected
        // to fire for it.
        viewPager.setCurrentItem(position);
        updateTitle(position);
    }

    ImagePagerAdapter pagerAdapter;

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_toolbar_sub_icon:
                break;
            case R.id.iv_toolbar_icon:
                final OkCancelDialog dialog = new OkCancelDialog(this, getString(R.string.galleryDeleteTips), getString(R.string.galleryCancel), getString(R.string.galleryDeleteLabel));
                // deleteCurrentImage runs from the onCancel callback, while onConfirm only
                // dismisses the dialog.
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onCancel() {
                        deleteCurrentImage();
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }
    }

    /**
     * Recycles the pooled views instead of creating one per image, so memory stays bounded however
     * many images the list holds.
     */
    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageUrls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages share pool slots by index, e.g. with 10 images and viewCount 4, page 5 uses
            // slot 1, which page 1 also used.
            int childPos = position % viewCount;
            PinchImageView childView = (PinchImageView) pinchViews.get(childPos);
            ViseLog.e(childPos + "---");
            childView.setImageURI(Uri.parse(imageUrls.get(position)));
            // A pooled view may still be attached to the pager from an earlier page, and adding a
            // view that has a parent throws, so it is first detached.
            ViewGroup parent = (ViewGroup) childView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }
            container.addView(childView);
            // The pooled view itself is the page key, which isViewFromObject matches by identity.
            return pinchViews.get(childPos);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            int childPos = position % viewCount;
            // Removes whichever view sits in this page's slot; with a pool of four it is always
            // this page's own view.
            container.removeView((PinchImageView) pinchViews.get(childPos));
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager that every page is stale, so notifyDataSetChanged after a delete
            // rebuilds all pages and the removed image cannot stay on screen.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }


    /**
     * Shows the parsed date and time or, if the file name cannot be parsed, the plain gallery
     * title; the position argument is not used, since the text comes from the position field.
     */
    private void updateTitle(int position) {
        String titleStr = buildTitleText();
        if ("".equals(titleStr)) {
            titleView.setText(getString(R.string.galleryTitle));
        } else {
            Spannable spannable = new SpannableString(titleStr);
            // The span runs from the last line break to the end, so the time line is drawn at 70%
            // of the date line's size.
            int index = titleStr.lastIndexOf("\n");
            spannable.setSpan(new RelativeSizeSpan(0.7f),
                    index, titleStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            titleView.setText(spannable);
        }
    }

    /**
     * Deletes the image at the position field; the list entry is removed only after the file
     * delete and the scan broadcast have used its path.
     */
    private void deleteCurrentImage() {
        ViseLog.e("删除前size" + position + " - " + imageUrls.size());
        FileUtils.deleteFile(imageUrls.get(position));
        // The scan request for the now-missing file lets the system media index drop it, so other
        // gallery apps stop listing it.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + imageUrls.get(position))));
        imageUrls.remove(position);
        ViseLog.e("删除后size：" + imageUrls.size());
        // With nothing left to show, the screen closes; otherwise the adapter rebuilds its pages
        // (see getItemPosition) and the title is refreshed.
        if (imageUrls.size() == 0) {
            finish();
        } else {
            pagerAdapter.notifyDataSetChanged();
            updateTitle(viewPager.getCurrentItem());
        }
    }

    /**
     * Expects a file name of the form Y-M-D-h-m-s.ext; the text before the last dot is split on
     * "-" and the first six parts are used.
     */
    private String buildTitleText() {
        String monthenglish[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Oct", "Nov", "Dec"};
        String[] galleryStringMonths = getResources().getStringArray(R.array.galleryStringMonthsJan);
        File file = new File(imageUrls.get(position));
        String fileName = file.getName();
        // The name must contain a dot, since a lastIndexOf result of -1 would make substring
        // throw.
        String fileNameNoSuffix = fileName.substring(0, fileName.lastIndexOf("."));
        String fileNames[] = fileNameNoSuffix.split("-");
        // Names with fewer than six parts give an empty string, which updateTitle turns into the
        // plain gallery title.
        if (fileNames.length < 6) {
            return "";
        }
        String titleString = null;
        if ("zh_CN".equals(locale)) {
            // Chinese form: year, localized month name from the string array, day, then the time
            // on a second line; the month part must be 1 to 12, e.g. "03" gives index 2.
            titleString = fileNames[0] + "年" + galleryStringMonths[Integer.parseInt(fileNames[1]) - 1] + fileNames[2] + "日" + "\n" + fileNames[3] + ":" + fileNames[4] + ":" + fileNames[5];

        } else {
            // Other locales: English month abbreviation, year, a comma and the day, then the time
            // on a second line, e.g. month part "03" gives "Mar".
            titleString = monthenglish[Integer.parseInt(fileNames[1]) - 1] + " " + fileNames[0] + "," + fileNames[2] + "\n" + fileNames[3] + ":" + fileNames[4] + ":" + fileNames[5];

        }
        return titleString;
    }


}
