/*
 * Lists the user's own devices in a ListView inside a pull-to-refresh layout. A pull calls back
 * into LiveViewListActivity.refreshDevices, and the activity later pushes results in through
 * setDevices and ends the spinner through stopRefreshing. Tapping a device opens the live-view
 * screen chosen by LiveViewRouter. A device list that arrives before initData has built the
 * adapter is kept and applied in onResume.
 */
package com.briririo.smarthome.business.workbench.livelist;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.business.workbench.LiveViewRouter;
import com.olympia.babyruf.R;

import java.util.List;

public class MyDeviceFragment extends BaseFragment
{

    /**
     * Latest list from the activity; it is the activity's myDevices object itself, not a copy.
     */
    private List<DeviceModel> deviceList;

    private ListView deviceListView;

    private ShareLiveListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_mydevice;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    protected void bindViews(View rootView)
    {
        deviceListView = findView(R.id.lv_mydeices);
        refreshLayout = findView(R.id.fl_workmain_pullrefreshview);
        // getActivity() must return a LiveViewListActivity, or the cast in onRefresh throws
        // ClassCastException.
        refreshLayout.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    ((LiveViewListActivity)getActivity()).refreshDevices();
                }
            });
    }

    @Override
    protected void initViews()
    {

    }

    @Override
    protected void initData()
    {

        // Screen size in pixels is passed to the adapter, which starts with a null list until
        // setDevices or onResume supplies one.
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        adapter = new ShareLiveListAdapter(getActivity(),
            screenWidth,
            screenHeight, null);

        deviceListView.setAdapter(adapter);

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id)
            {
                DeviceModel deviceModel = (DeviceModel)parent.getAdapter()
                    .getItem(position);
                // Items with status 0 ignore taps and open nothing.
                if(deviceModel.getStatus() == 0){
                    return;
                }
                // LiveViewRouter picks the activity class for this device, and the whole
                // DeviceModel goes along as the "device_model_index" extra.
                Class<?> firstViewClass = LiveViewRouter.resolveLiveViewClass(deviceModel);
                Intent intent = new Intent(getActivity(),firstViewClass);
                intent.putExtra("device_model_index",deviceModel);
                startActivity(intent);
            }
        });

    }

    @Override
    protected void onViewClick(View v)
    {

    }

    public void setDevices(List<DeviceModel> info)
    {
        // This can be called before initData creates the adapter. The list is kept, and onResume()
        // applies it later.
        deviceList = info;
        if (adapter != null)
        {
            adapter.setDevices(deviceList);
        }
        // Resizes the ListView to fit all rows; this does nothing while the list view or adapter
        // is still missing.
        setListViewHeightBasedOnChildren(deviceListView);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Applies a list that arrived before the adapter existed, or re-applies the latest one on
        // each return to the fragment.
        if (deviceList != null)
        {
            adapter.setDevices(deviceList);
        }
    }

    /**
     * Safe to call before bindViews, because the null check skips the call.
     */
    public void stopRefreshing(){
        if(refreshLayout != null){
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Sets the ListView's height to the sum of its rows so it can sit inside another scrolling
     * parent without scrolling on its own.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView)
    {
        if (listView == null)
        {
            return;
        }

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
        {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++)
        {
            View listItem = listAdapter.getView(i, null, listView);
            // measure(0, 0) passes MeasureSpec UNSPECIFIED in both directions, so each row reports
            // its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers are counted once between each pair of rows. For example, three rows of 100 px
        // with a 2 px divider give 300 + 2 × 2 = 304 px, and an empty adapter gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter
            .getCount() - 1));
        listView.setLayoutParams(params);
    }
}
