/*
 * Lists the user's devices, or shows an empty-state image and text when there are none, and opens
 * the live-view screen for a tapped device. The list is handed in through setDeviceList and only
 * drawn in onResume, which builds a new OwnedLiveListAdapter each time. LiveViewRouter picks the
 * activity to open for each device.
 */
package com.briririo.smarthome.business.workbench.livelist;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.business.workbench.LiveViewRouter;
import com.olympia.babyruf.R;

import java.util.List;

public class FamilyDeviceFragment extends BaseFragment {
    private List<DeviceModel> mDeviceList;
    private ListView mListView;
    private ImageView mEmptyImage;
    private TextView mEmptyText;
    private OwnedLiveListAdapter mAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mydevice;
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void bindViews(View view) {
        mListView = (ListView) findView(R.id.lv_mydeices);
        mEmptyImage = (ImageView) findView(R.id.iv_no_data);
        mEmptyText = (TextView) findView(R.id.tv_no_data);
    }

    @Override
    protected void onViewClick(View view) {
    }

    @Override
    protected void initData() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The model comes from the adapter that onResume bound.
                DeviceModel deviceModel = (DeviceModel) parent.getAdapter().getItem(position);
                Class<?> routeClass = LiveViewRouter.resolveLiveViewClass(deviceModel);
                Intent jump = new Intent(getActivity(), routeClass);
                // The whole device model travels under this key, not a list index.
                jump.putExtra("device_model_index", deviceModel);
                startActivity(jump);
            }
        });
    }

    /** Kept until onResume, which shows it. */
    public void setDeviceList(List<DeviceModel> devices) {
        mDeviceList = devices;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null list and an empty one both show the empty state. Either branch needs the views
        // found in bindViews to be set already.
        if (mDeviceList == null || mDeviceList.size() == 0) {
            mListView.setVisibility(View.GONE);
            mEmptyImage.setVisibility(View.VISIBLE);
            mEmptyText.setVisibility(View.VISIBLE);
        } else {
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Because a new adapter is built on every resume, a list set through setDeviceList
            // while paused is shown on return.
            mAdapter = new OwnedLiveListAdapter(getActivity(), screenWidth, screenHeight);
            mListView.setAdapter(mAdapter);
            mAdapter.setDevices(mDeviceList);
            mEmptyImage.setVisibility(View.GONE);
            mEmptyText.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }
}
