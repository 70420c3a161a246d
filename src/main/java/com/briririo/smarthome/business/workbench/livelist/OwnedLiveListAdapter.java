/*
 * Binds a list of DeviceModel to ListView rows, each with a name, a preview image and a settings
 * button. setDevices swaps in the list and notifies the view, and getView fills a new or recycled
 * row for each position. The preview is the device's saved capture file under the app's DCIM path,
 * keyed by device id, or the bundled camera background when that file does not exist. Clicking
 * settings opens DeviceSettingActivity with the model under the "device_model" extra.
 */
package com.briririo.smarthome.business.workbench.livelist;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.adddevice.SelectTypeActivity;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.olympia.babyruf.R;
import com.vise.xsnow.loader.GlideLoader;
import com.vise.xsnow.loader.LoaderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OwnedLiveListAdapter extends BaseAdapter {
    /**
     * Screen pixel sizes from the constructor; each preview is itemWidth wide and 15/48 of
     * itemHeight tall.
     */
    private int itemHeight;
    private int itemWidth;


    /**
     * Starts empty so getCount returns 0 before setDevices runs; after that it is the caller's
     * list object itself.
     */
    private List<DeviceModel> devices = new ArrayList<>();

    private Activity activity;

    public OwnedLiveListAdapter(Activity activity, int displayWidth, int displayHeight) {
        super();
        this.activity = activity;
        this.itemHeight = displayHeight;
        this.itemWidth = displayWidth;

    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are just positions, so they shift whenever the list changes.
        return i;
    }


    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        OwnedViewHolder viewHolder;
        // A holder is built only for a newly inflated row; a recycled row reuses its holder from
        // the tag, so everything below must reset each view it touches.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_liveview_list, viewGroup, false);
            viewHolder = new OwnedViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (OwnedViewHolder) view.getTag();
        }
        // Multiplies before dividing so integer math keeps precision: a height of 1920 gives 1920
        // * 15 / 48 = 600 pixels.
        int imgHeight = itemHeight * 15 / 48;
        viewHolder.liveViewImage.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, imgHeight));
        final DeviceModel device = devices.get(i);

        // Listeners are replaced on every bind, so a recycled row never acts on the device it
        // showed before.
        viewHolder.settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, DeviceSettingActivity.class);
                intent.putExtra("device_model", device);
                activity.startActivity(intent);
            }
        });
        viewHolder.addButton.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(activity, SelectTypeActivity.class);
                intent.putExtra("extra_device_type", "accessory");
                intent.putExtra("device_model", device);
                activity.startActivity(intent);
            }
        });

        //加载视频预览图
        String captureImgPath = FileUtils.getAppDcimFilePath(activity, device.getDeviceId(), "captrue.jpg");
        File file = new File(captureImgPath);
        // With no capture file the bundled camera background is loaded instead.
        if (file.exists()) {
            LoaderManager.getLoader().loadFile(activity,
                    viewHolder.liveViewImage,
                    file,
                    GlideLoader.CustonOptions(R.mipmap.icon_camera_bg, R.mipmap.icon_camera_bg)

            );
            // Records on the image view which device's capture it shows, or an empty string when
            // it shows the placeholder.
            viewHolder.liveViewImage.setTag(R.id.iv_liveview, device.getDeviceId());
        } else {
            LoaderManager.getLoader().loadResource(activity,
                    viewHolder.liveViewImage,
                    R.mipmap.icon_camera_bg,
                    GlideLoader.CustonOptions(R.mipmap.icon_camera_bg, R.mipmap.icon_camera_bg)

            );
            viewHolder.liveViewImage.setTag(R.id.iv_liveview, "");
        }

        // Hidden on every bind, whatever state a recycled row had.
        viewHolder.addButton.setVisibility(View.GONE);

        viewHolder.nameText.setText(device.getDeviceName());
        return view;
    }

    /**
     * Keeps a reference to the given list, not a copy; it must not be null, because getCount calls
     * size() on it.
     */
    public void setDevices(List<DeviceModel> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    /**
     * Caches the four child views, looked up once per inflated row.
     */
    static class OwnedViewHolder {
        ImageView settingButton;
        TextView nameText;
        ImageView liveViewImage;
        ImageView addButton;

        public OwnedViewHolder(View root) {
            settingButton = (ImageView) root.findViewById(R.id.iv_livelist_right_setting);
            nameText = (TextView) root.findViewById(R.id.tv_device_name);
            liveViewImage = (ImageView) root.findViewById(R.id.iv_liveview);
            addButton = (ImageView) root.findViewById(R.id.iv_livelist_add);
        }
    }
}
