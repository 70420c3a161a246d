/*
 * Lists the local images of a single month, named by the "monthstr" extra, grouped by a
 * MonthGalleryAdapter in a ListView. Images come from that month's subfolder under two DCIM camera
 * directories through a ScreenshotLoadTask, and are reloaded whenever the activity restarts.
 * Select mode is the shared GalleryActivity.isSelectMode flag, so this screen opens in whatever
 * mode the album was left in. In select mode the bottom bar's delete button gathers the selected
 * items, asks for confirmation, deletes the files and reloads.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.business.workbench.gallery.adapter.MonthGalleryAdapter;
import com.briririo.smarthome.business.workbench.gallery.bean.DataSource;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryMonthBean;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class LocalByMonthActivity extends BaseActivity {
    private Toolbar toolbar;
    private TextView titleView;
    private TextView rightTextView;
    private ListView listView;
    MonthGalleryAdapter adapter;

    private List<GalleryMonthBean> monthItems;
    /**
     * Month folder name appended to both camera directories in loadGalleryImages.
     */
    private String monthString;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_month_gallery);
        // loadGalleryImages reads monthString and its callback writes to the adapter, so both must
        // be set before the results arrive.
        loadGalleryImages();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloading on restart picks up files deleted or added while another screen was in front,
        // e.g. in ImageDetailActivity.
        loadGalleryImages();
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        rightTextView = (TextView) findView(R.id.tv_toolbar_right_content);
        listView = (ListView) findView(R.id.lv_gallery);
        bottomBar = (FrameLayout) findView(R.id.fl_bottom_bar);
        shareButton = (ImageView) findView(R.id.iv_share);
        deleteButton = (ImageView) findView(R.id.iv_delete);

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
        // Matches the toolbar label and bottom bar to the flag shared with GalleryActivity,
        // instead of always starting outside select mode.
        if (GalleryActivity.isSelectMode) {
            rightTextView.setText(R.string.galleryCancel);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setText(R.string.gallerySelectLabel);
            bottomBar.setVisibility(View.GONE);
        }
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
        monthString = getIntent().getStringExtra("monthstr");
        // Starts empty; the load callback fills it.
        adapter = new MonthGalleryAdapter(this, new ArrayList<>(), false);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()) {
            case R.id.iv_share:
                break;
            case R.id.iv_delete:
                deleteSelected();
                break;
            case R.id.tv_toolbar_right_content:
                toggleSelectMode();
                break;
        }
    }
    /**
     * Same toggle as in GalleryActivity, but against the shared static flag; turning select mode
     * off also clears the selections on this screen.
     */
    private void toggleSelectMode() {
        GalleryActivity.isSelectMode = !GalleryActivity.isSelectMode;
        if (GalleryActivity.isSelectMode) {
            rightTextView.setText(R.string.galleryCancel);
            bottomBar.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setText(R.string.gallerySelectLabel);
            clearSelection();
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Unsets every selected DataSource in every month group and redraws the list; with no loaded
     * items it does nothing.
     */
    private void clearSelection() {
        if (monthItems != null && monthItems.size() > 0) {
            for (int i = 0; i < monthItems.size(); i++) {
                List<DataSource> dataSources = monthItems.get(i).getList();
                for (int j = 0; j < dataSources.size(); j++) {
                    DataSource dataSource = dataSources.get(j);
                    if (dataSource.isSelected()) {
                        dataSource.setIsSelected(false);
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void loadGalleryImages() {
        String pathArray[] = new String[2];
        // Two roots are searched, one fixed camera folder and one named after the app, each
        // narrowed to the month subfolder.
        pathArray[0] = FileUtils.getStoragePath(Environment.DIRECTORY_DCIM, context) + "/Example Vision/Camera/"+monthString+ "/";
        pathArray[1] = FileUtils.getStoragePath(Environment.DIRECTORY_DCIM, context) + "/" + context.getString(com.vise.utils.R.string.app_name) + "/Camera/"+monthString+ "/";
        ScreenshotLoadTask task = new ScreenshotLoadTask(loadCallback, this);
        task.execute(pathArray);

    }
    /**
     * Keeps the loaded groups for the selection scans, then shows them, or empties the list when
     * the result is null or empty.
     */
    LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onAlbumsLoaded(List<GalleryMonthBean> items) {
            monthItems = items;
            if (items == null || items.isEmpty()) {
                adapter.clearItems();
            } else {
                adapter.setItems(items);
            }
        }
    };
    /**
     * Collects the URLs of every selected item across all month groups. If none are selected it
     * shows a toast and stops; otherwise it asks for confirmation. With no loaded items it does
     * nothing at all.
     */
    public void deleteSelected() {
        if (monthItems != null && monthItems.size() > 0) {
            final List<String> selected = new ArrayList<>();
            for (int i = 0; i < monthItems.size(); i++) {
                List<DataSource> dataSources = monthItems.get(i).getList();
                for (int j = 0; j < dataSources.size(); j++) {
                    DataSource dataSource = dataSources.get(j);
                    if (dataSource.isSelected()) {
                        selected.add(dataSource.getUrl());
                    }
                }
            }
            if (selected.size() == 0) {
                ToastUtil.showShort(getString(R.string.workbenchGalleryNoResource));
                return;
            }
            final OkCancelDialog dialog = new OkCancelDialog(context, getString(R.string.galleryDeleteTips), getString(R.string.galleryCancel), getString(R.string.galleryDeleteLabel));
            dialog.setListener(new OkCancelDialog.OkCancelListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                }

                @Override
                public void onCancel() {
                    // Each file is deleted and a media scan is requested for its path, so the
                    // system media index drops it as well.
                    for (String str : selected) {
                        FileUtils.deleteFile(str);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + str)));
                    }
                    dialog.dismiss();
                    // Reloading the month rebuilds the list from disk, so deleted files disappear
                    // and their selection flags go with them.
                    loadGalleryImages();
                }
            });
            dialog.show();
        }
    }
}
