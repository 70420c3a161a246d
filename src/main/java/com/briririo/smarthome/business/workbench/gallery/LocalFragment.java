/*
 * Local tab of GalleryActivity: lists images from two DCIM camera directories, grouped by month
 * through a MonthGalleryAdapter. A GalleryLoadTask does the loading, and each onResume starts a
 * fresh load and sets a new empty adapter, so returning to the tab shows changes made elsewhere.
 * GalleryActivity drives selection by calling clearSelection when select mode ends and
 * deleteSelected from its delete button. Both of those scan the DataSource selection flags in the
 * last loaded groups.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ToastUtil;
import com.briririo.smarthome.business.workbench.gallery.adapter.MonthGalleryAdapter;
import com.briririo.smarthome.business.workbench.gallery.bean.DataSource;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryMonthBean;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地存储
 */
public class LocalFragment extends BaseFragment {

    private ListView listView;
    /**
     * Last loaded month groups; their DataSource flags are the selection state that clearSelection
     * and deleteSelected read.
     */
    private List<GalleryMonthBean> items;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public static LocalFragment newInstance() {
        return new LocalFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_album_local;
    }

    @Override
    protected void bindViews(View parentView) {
        listView = (ListView) findView(R.id.lv_gallery);
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void onViewClick(View v) {

    }

    /**
     * Each resume replaces the adapter with an empty one and starts a new load; the callback
     * writes to the adapter field, so it always fills the adapter that is current.
     */
    @Override
    public void onResume() {
        super.onResume();
        showLoading3();
        loadImages();
        adapter = new MonthGalleryAdapter(context, new ArrayList<>(), true);
        listView.setAdapter(adapter);
        hideLoading3();
    }

    public void loadImages() {
        String pathArray[] = new String[2];
        // Searches the whole camera folder under both roots, unlike LocalByMonthActivity, which
        // narrows the search to one month's subfolder.
        pathArray[0] = FileUtils.getStoragePath(Environment.DIRECTORY_DCIM, context) + "/Example Vision/Camera/";
        pathArray[1] = FileUtils.getStoragePath(Environment.DIRECTORY_DCIM, context) + "/" + context.getString(com.vise.utils.R.string.app_name) + "/Camera/";
        GalleryLoadTask task = new GalleryLoadTask(loadCallback, context);
        task.execute(pathArray);

    }

    private MonthGalleryAdapter adapter;
    /**
     * Keeps the result for the selection scans, then fills the adapter, or empties it when the
     * result is null or empty.
     */
    LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onAlbumsLoaded(List<GalleryMonthBean> items) {
            LocalFragment.this.items = items;
            if (items == null || items.isEmpty()) {
                adapter.clearItems();
            } else {
                adapter.setItems(items);
            }
        }
    };

    /**
     * Called by GalleryActivity when select mode is turned off; it unsets every selected item and
     * redraws the list, and does nothing before any items have loaded.
     */
    public void clearSelection() {
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                List<DataSource> dataSources = items.get(i).getList();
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

    /**
     * Called from GalleryActivity's delete button. It gathers the URLs of all selected items
     * across the months, shows a toast if there are none, and otherwise deletes them once the
     * dialog is answered.
     */
    public void deleteSelected() {
        if (items != null && items.size() > 0) {
            final List<String> selected = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                List<DataSource> dataSources = items.get(i).getList();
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
                    // Deletes each file and asks the media scanner to rescan its path, then
                    // reloads so the list is rebuilt from what remains on disk.
                    for (String str : selected) {
                        FileUtils.deleteFile(str);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + str)));
                    }
                    dialog.dismiss();
                    loadImages();
                }
            });
            dialog.show();
        }
    }
}
