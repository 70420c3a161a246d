/*
 * Binds DeviceModel rows whose look and actions depend on the device's status, guest flag and
 * invitation count, and forwards taps on the invitation buttons to a ShareActionListener. getView
 * reuses a cached holder, sizes the preview to the full width and 15/48 of the screen height, then
 * resets the settings icon, confirm layout, add button, sharing text and name for the device. The
 * settings button either deletes (status 0, through a confirm dialog and a DeleteEvent on the
 * event bus), opens invitation details (status 1 rows with a non-zero guest flag) or opens device
 * settings. The host passes screen sizes and the listener to the constructor and supplies data
 * through setDevices.
 */
package com.briririo.smarthome.business.workbench.livelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.util.FileUtils;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.adddevice.addqrcodedevices.SetupQRCodeDeviceActivity;
import com.briririo.smarthome.business.devicesetting.DeviceSettingActivity;
import com.briririo.smarthome.business.devicesetting.invitation.InvitationDetailActivity;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.framework.event.DeleteEvent;
import com.olympia.babyruf.R;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.loader.GlideLoader;
import com.vise.xsnow.loader.LoaderManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareLiveListAdapter extends BaseAdapter {
    /**
     * Screen pixel sizes; the preview and the confirm layout are both 15/48 of itemHeight tall.
     */
    private int itemHeight;
    private int itemWidth;
    private int selectedIndex = -1;
    /**
     * Receives refuse and accept taps; when null, those taps do nothing.
     */
    private ShareActionListener actionListener;


    /**
     * Callbacks for the two invitation buttons, each given the row's device.
     */
    interface ShareActionListener{
        void onRefuse(DeviceModel device);
        void onAccept(DeviceModel device);
    }



    /**
     * Empty until setDevices runs; after that it is the caller's list object itself.
     */
    private List<DeviceModel> devices = new ArrayList<>();

    private Activity activity;

    public ShareLiveListAdapter(Activity activity,int displayWidth,int displayHeight,ShareActionListener actionListener) {
        super();
        this.activity = activity;
        this.itemHeight = displayHeight;
        this.itemWidth = displayWidth;
        this.actionListener = actionListener;

    }

    /**
     * The list must not be null, because getCount calls size() on it.
     */
    public void setDevices(List<DeviceModel> devices) {
        this.devices = devices;
        notifyDataSetChanged();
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
        // Ids are positions, so they shift when the list changes.
        return i;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final SharedViewHolder viewHolder;
        // A recycled row reuses its holder from the tag, so each view state set below overwrites
        // the previous device's state.
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_liveview_list, viewGroup, false);
            viewHolder = new SharedViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (SharedViewHolder) view.getTag();
        }
        // For example, a height of 2400 gives 2400 * 15 / 48 = 750 pixels.
        int imgHeight = itemHeight * 15 / 48;
        viewHolder.liveViewImage.setLayoutParams(new FrameLayout.LayoutParams(itemWidth, imgHeight));
        final DeviceModel device = devices.get(i);

        // Rows are recycled, so every visibility set here overwrites what a previous device left.
        // Status 0 shows the delete icon and the confirm layout, without invite text.
        if (device.getStatus() == 0) {
            // The delete icon marks status 0; the click handler below checks the same status
            // again.
            viewHolder.settingButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.ic_delete_gallery));
            viewHolder.addButton.setVisibility(View.GONE);
            viewHolder.confirmLayout.setVisibility(View.VISIBLE);
            viewHolder.inviteText.setText("");
        } else {
            // Every non-zero status hides the confirm layout here; only the guest flag 2 branch
            // further down shows it again.
            viewHolder.confirmLayout.setVisibility(View.GONE);
            viewHolder.settingButton.setImageDrawable(activity.getResources().getDrawable(R.mipmap.icon_setting_blue));
            viewHolder.addButton.setVisibility(View.VISIBLE);
        }


        // The confirm layout matches the preview's height and is centered in its FrameLayout
        // parent, on every bind.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,itemHeight * 15 / 48);
        params.gravity = Gravity.CENTER;
        viewHolder.confirmLayout.setLayoutParams(params);

        // Status and guest flag are read when the button is clicked, so the handler follows the
        // model's values at that moment, not at bind time.
        viewHolder.settingButton.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                if (device.getStatus() == 0) {
                    // Nothing is deleted until the user confirms; cancelling only dismisses.
                    final OkCancelDialog dialog = new OkCancelDialog(activity,
                            activity.getString(R.string.devieListPromContent),
                            activity.getString(R.string.devieListPromBtnDeleteLabel),
                            activity.getString(R.string.devieListPromBtnNoLabel));
                    dialog.setListener(new OkCancelDialog.OkCancelListener() {
                                @Override
                                public void onConfirm() {
                                    dialog.dismiss();
                                    // Deletion happens elsewhere: the device id and pid are posted
                                    // as a DeleteEvent on the shared event bus.
                                    DeleteEvent deleteEvent = new DeleteEvent();
                                    deleteEvent.setDeviceid(device.getDeviceId());
                                    deleteEvent.setPid(device.getPid());
                                    BusManager.getBus().post(deleteEvent);
                                }

                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                }
                            });
                    dialog.show();
                } else if(device.getGuestFlag()!= null && device.getGuestFlag() != 0  && device.getStatus() == 1){
                    Intent intent = new Intent(activity, InvitationDetailActivity.class);
                    intent.putExtra("device_model", device);
                    activity.startActivity(intent);
                }else {
                    // Reached by every other row, for example status 1 with a guest flag of null
                    // or 0.
                    Intent intent = new Intent(activity, DeviceSettingActivity.class);
                    intent.putExtra("device_model", device);
                    activity.startActivity(intent);
                }
            }
        });

        String captureImgPath = FileUtils.getAppDcimFilePath(activity, device.getDeviceId(), "captrue.jpg");
        File file = new File(captureImgPath);
        if (file.exists()) {
            // fitCenter scales the capture to fit inside the view, and skipMemoryCache(false)
            // keeps Glide's memory cache in use.
            LoaderManager.getLoader().loadFile(activity, viewHolder.liveViewImage, file,
                    GlideLoader.CustonOptions(R.mipmap.icon_camera_bg, R.mipmap.icon_camera_bg).fitCenter().skipMemoryCache(false));
            // Records on the image which device's capture it shows, or an empty string for the
            // placeholder.
            viewHolder.liveViewImage.setTag(R.id.iv_liveview, device.getDeviceId());
        } else {
            LoaderManager.getLoader().loadResource(activity, viewHolder.liveViewImage, R.mipmap.icon_camera_bg,
                    GlideLoader.CustonOptions(R.mipmap.icon_camera_bg, R.mipmap.icon_camera_bg)
            );
            viewHolder.liveViewImage.setTag(R.id.iv_liveview, "");
        }

        // Branch order matters: a status 1 guest row lands here even when it also has invitations,
        // and status 0 rows always fall through to the last branch.
        if(device.getGuestFlag() != null && device.getGuestFlag() != 0  && device.getStatus() == 1){

            viewHolder.shareTagIcon.setVisibility(View.GONE);
            viewHolder.sharingText.setVisibility(View.GONE);
            viewHolder.addButton.setVisibility(View.GONE);
            viewHolder.nameText.setText(device.getDeviceName());
            // Example: guest flag 2 with status 1 shows the accept and refuse layout and an invite
            // text naming the device's email, or its mobile number when the email is null or
            // empty.
            if(2 == device.getGuestFlag()){
                String email = device.getEmail();
                String userName;
                if(email == null || "".equals(email)){
                    userName = device.getMobile();
                }else{
                    userName = email;
                }
                // This later load replaces any capture requested above, so flag 2 rows always show
                // the placeholder.
                LoaderManager.getLoader().loadResource(activity, viewHolder.liveViewImage, R.mipmap.icon_camera_bg,
                        GlideLoader.CustonOptions(R.mipmap.icon_camera_bg, R.mipmap.icon_camera_bg));
                viewHolder.inviteText.setText(activity.getString(R.string.shareDeviceReceiveTips,userName));
                // Undoes the hide applied earlier in this bind for non-zero status.
                viewHolder.confirmLayout.setVisibility(View.VISIBLE);
            }
        }else if(device.getInvitationCount() != null && device.getInvitationCount() > 0
                && device.getStatus() == 1){

            // Reached for status 1 rows with at least one invitation and a guest flag that is null
            // or 0; only these rows show the sharing text.
            viewHolder.shareTagIcon.setVisibility(View.GONE);

            if (DeviceIcons.isSpecialCameraModel(device.getModelCode())) {
                viewHolder.addButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addButton.setVisibility(View.GONE);
            }

            String name = device.getDeviceName()  ;
            viewHolder.nameText.setText(name);
            viewHolder.sharingText.setVisibility(View.VISIBLE);
        }else {
            // Fallback for every status 0 row and for status 1 rows that are neither guests nor
            // sharing.
            viewHolder.shareTagIcon.setVisibility(View.GONE);
            viewHolder.sharingText.setVisibility(View.GONE);

            // This overrides the earlier visibility: a status 0 row of a special camera model ends
            // with the add button visible even though the status check hid it.
            if (DeviceIcons.isSpecialCameraModel(device.getModelCode())) {
                viewHolder.addButton.setVisibility(View.VISIBLE);
            } else {
                viewHolder.addButton.setVisibility(View.GONE);
            }

            viewHolder.nameText.setText(device.getDeviceName());
        }

        viewHolder.lightIcon.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {

            }
        });

        viewHolder.addButton.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                // Opens QR setup with a fixed code under "devicecodekey", whatever device the row
                // holds.
                Intent intent = new Intent(activity, SetupQRCodeDeviceActivity.class);
                intent.putExtra("devicecodekey", "010394");
                activity.startActivity(intent);
            }
        });

        // Refuse and accept only forward the row's device; the listener decides what follows.
        viewHolder.refuseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener != null){
                    actionListener.onRefuse(device);
                }
            }
        });

        viewHolder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener != null){
                    actionListener.onAccept(device);
                }
            }
        });
        return view;
    }

    /**
     * Caches the row's child views, looked up once per inflated row.
     */
    static class SharedViewHolder {
        ImageView settingButton;
        TextView nameText;
        TextView sharingText;
        ImageView liveViewImage;

        ImageView addButton;
        ImageView shareTagIcon;

        LinearLayout confirmLayout;
        TextView inviteText;
        ImageView lightIcon;

        Button refuseButton;
        Button acceptButton;


        public SharedViewHolder(View root) {
            settingButton = (ImageView) root.findViewById(R.id.iv_livelist_right_setting);
            nameText = (TextView) root.findViewById(R.id.tv_device_name);
            sharingText = (TextView) root.findViewById(R.id.tv_device_sharing);
            addButton = (ImageView) root.findViewById(R.id.iv_livelist_add);
            // Starts hidden; every path through getView sets its visibility again.
            addButton.setVisibility(View.GONE);

            liveViewImage = (ImageView) root.findViewById(R.id.iv_liveview);
            lightIcon = (ImageView) root.findViewById(R.id.iv_light_icon);
            shareTagIcon = (ImageView) root.findViewById(R.id.iv_share_tag);

            /** confirm control*/
            confirmLayout = (LinearLayout)root.findViewById(R.id.ll_confirm);
            inviteText = (TextView)root.findViewById(R.id.tv_invite);
            refuseButton = (Button)root.findViewById(R.id.bt_refused);
            acceptButton = (Button)root.findViewById(R.id.bt_accept);


        }
    }
}
