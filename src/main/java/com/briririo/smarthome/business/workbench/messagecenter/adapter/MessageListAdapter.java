/*
 * Binds alarm messages to RecyclerView rows, showing a Glide-loaded thumbnail, an icon picked from
 * the alarm type code, the device name and a time formatted in the message's own offset. Tapping a
 * thumbnail opens a full-screen dialog that loads the full image. Once it loads, the dialog's save
 * button is shown and the bitmap is kept in fields shared by all dialogs. Saving first asks for
 * write-storage permission, then writes the bitmap under DCIM and triggers a media scan. A refusal
 * shows a dialog that can lead to the app's settings page.
 */
package com.briririo.smarthome.business.workbench.messagecenter.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.cameramodule.util.FileUtils;
import com.briririo.cameramodule.util.TimeUtils;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.wiget.OkCancelDialog;
import com.briririo.smarthome.business.workbench.gallery.adapter.PinchImageView;
import com.briririo.smarthome.business.workbench.messagecenter.bean.MessageItem;
import com.briririo.smarthome.business.workbench.messagecenter.bean.StrippedGlideUrl;
import com.briririo.smarthome.framework.util.Base64Util;
import com.briririo.smarthome.framework.util.DateFormatUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.olympia.babyruf.R;
import com.vise.utils.assist.DateUtil;
import com.vise.xsnow.permission.OnPermissionCallback;
import com.vise.xsnow.permission.PermissionManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {

    private Activity activity;
    private Context context;
    private List<MessageItem> messages;
    private ItemClickListener listener;
    private RequestOptions requestOptions;
    /**
     * Order matters: onBindViewHolder indexes this array with 0 to 4, derived from the alarm type
     * code.
     */
    private int[] iconResIds = new int[]{R.mipmap.ic_motion_event, R.mipmap.ic_sound_event,
            R.mipmap.ic_pir_event, R.mipmap.ic_door_sensor_event, R.mipmap.ic_sos_event};
    /**
     * Both fields track only the most recently opened dialog, and its save button acts on whatever
     * bitmap is stored here.
     */
    private Bitmap savedBitmap;
    private ImageView saveButton;

    public MessageListAdapter(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
        messages = new ArrayList<>();
        // default_picture serves as both placeholder and error image, and DiskCacheStrategy.ALL
        // caches both the source data and the decoded result.
        requestOptions = new RequestOptions()
                .placeholder(R.mipmap.default_picture)
                .error(R.mipmap.default_picture)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
    }

    public void setMessages(List<MessageItem> messages) {
        // Copies into the adapter's own list, replacing earlier items; it does not notify the
        // RecyclerView, so rows change only after a notify call.
        this.messages.clear();
        this.messages.addAll(messages);
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        /*将自定义好的布局文件设置给holder*/
        View view = LayoutInflater.from(context).inflate(R.layout.item_message_list, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, final int position) {
        // The listener captures the position bound here and passes it to the registered
        // ItemClickListener, if one is set.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            }
        });
        // An invalid small-image URL logs the stack trace, and the thumbnail is cleared to the
        // default picture.
        try {
            Glide.with(context).load(new StrippedGlideUrl(new URL(messages.get(position).getSmallPath())))
                    .apply(requestOptions)
                    .into(holder.thumbnail);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Clearing cancels any pending Glide load on this recycled view, so an older request
            // cannot overwrite the default picture.
            Glide.with(context).clear(holder.thumbnail);
            holder.thumbnail.setImageResource(R.mipmap.default_picture);
        }
        holder.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 弹出大图
                View v = LayoutInflater.from(context).inflate(R.layout.dialog_photo, null);
                final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar);
                PinchImageView imageView = v.findViewById(R.id.diglog_large_image);
                ImageView close = v.findViewById(R.id.iv_dialog_image_close);
                final ImageView dialogSaveButton = v.findViewById(R.id.iv_dialog_image_save);
                // Marks this dialog's button as current, so load callbacks from dialogs opened
                // earlier can recognise they are stale.
                saveButton = dialogSaveButton;
                try {
                    Glide.with(context).asBitmap().load(new StrippedGlideUrl(new URL(messages.get(position).getFilePath()))).listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Only the latest dialog's load shows its save button and stores the
                            // bitmap; a late load from an older dialog is ignored.
                            if (saveButton == dialogSaveButton) {
                                saveButton.setVisibility(View.VISIBLE);
                                savedBitmap = bitmap;
                            }
                            // Returning false lets Glide still set the bitmap into imageView.
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object o, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                    }).apply(requestOptions).into(imageView);
                } catch (MalformedURLException e) {
                    // With a malformed full-size URL, the dialog still opens but nothing is loaded
                    // into it.
                    e.printStackTrace();
                }
                dialog.setContentView(v);
                dialog.show();
                // Tapping the image or the close icon cancels the dialog.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saving does nothing until a full-size bitmap has finished loading.
                        if (savedBitmap != null) {
                            saveImage(savedBitmap);
                        }
                    }
                });
            }
        });
        // Codes "10", "20", "30", "40" and "100" map to indices 0 to 4; any other code, including
        // null, keeps index 0.
        int index = 0;
        String alarmType = messages.get(position).getAlarmTypeCode();
        if ("10".equals(alarmType)) {
            index = 0;
        } else if ("20".equals(alarmType)) {
            index = 1;
        } else if ("30".equals(alarmType)) {
            index = 2;
        } else if ("40".equals(alarmType)) {
            index = 3;
        } else if ("100".equals(alarmType)) {
            index = 4;
        }
        Drawable drawable = context.getResources().getDrawable(iconResIds[index]);
        // setCompoundDrawables draws using the drawable's bounds, so they are set to its minimum
        // size first; without bounds the icon would not appear.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        holder.eventName.setCompoundDrawables(drawable, null, null, null);
        holder.eventName.setText(messages.get(position).getAlarmType());
        holder.deviceName.setText(messages.get(position).getDeviceName());
        // The offset string is parsed as an int, and a non-numeric value throws
        // NumberFormatException during binding.
        TimeZone timeZone = TimeUtils.getTimeZone(Integer.parseInt(messages.get(position).getOffset()));
        SimpleDateFormat format;
        // The pattern depends on the app language: "zh_CN" gets the Chinese year-month-day form,
        // and every other language gets MM/dd/yyyy.
        if ("zh_CN".equals(MyApplication.getLanguage())) {
            format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        } else {
            format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        }
        // occurTime is scaled by 1000 before formatting, for example "1500000000" becomes
        // 1500000000000.
        String time = TimeUtils.formatTime(timeZone, Long.parseLong(messages.get(position).getOccurTime()) * 1000, format);
        holder.eventTime.setText(time);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int pos);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        ImageView thumbnail;
        TextView eventName, deviceName, eventTime;

        public MessageViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.ll_message_item);
            thumbnail = view.findViewById(R.id.iv_message_thumbnail);
            eventName = view.findViewById(R.id.tv_event_name);
            deviceName = view.findViewById(R.id.tv_device_name);
            eventTime = view.findViewById(R.id.tv_event_time);
        }
    }

    /**
     * The write runs only inside the permission callback, so nothing is saved until
     * WRITE_EXTERNAL_STORAGE is granted.
     */
    private void saveImage(final Bitmap bitmap) {
        PermissionManager.instance().with(activity).request(new OnPermissionCallback() {
            @Override
            public void onRequestAllow(String permissionName) {
                // The target folder is the yyyy-MM formatted string plus "/screenshot", placed
                // under "Camera/" in the DCIM path built below.
                String wDir = DateFormatUtil.format("yyyy-MM") + "/" + "screenshot";
                // now
                long currentTime = System.currentTimeMillis();
                String ymdhms = DateUtil.getYmdhms(currentTime);
                String fileRealName = ymdhms + ".jpg";
                // The timestamped .jpg name is passed through Base64Util.encode before it becomes
                // the file name.
                String originPath = Base64Util.encode(fileRealName);
                String save_path = FileUtils.getDcimFilePath(context, "Camera" + "/" + wDir, originPath);
                boolean success = FileUtils.saveBitmap(save_path, bitmap);
                if (success) {
                    // The media-scan broadcast makes the new file visible to gallery apps; on a
                    // failed write, no broadcast, toast or button change happens.
                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + save_path)));
                    Toast.makeText(context, context.getResources().getString(R.string.messageSaveImageSuccessTips), Toast.LENGTH_LONG).show();
                    // Hides the save button of the most recently opened dialog after a successful
                    // write.
                    if (saveButton != null) {
                        saveButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onRequestRefuse(String permissionName) {
                // Refusal and "don't ask again" build the same non-cancelable dialog; only its
                // onCancel path opens the settings page.
                OkCancelDialog dialog = new OkCancelDialog(context,
                        context.getResources().getString(R.string.permissionPhotoLibraryUsageDescription),
                        context.getResources().getString(R.string.commonCancelBtnLabel),
                        context.getResources().getString(R.string.permissionSettingLabel));
                dialog.setCancelable(false);
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
                dialog.show();
            }

            @Override
            public void onRequestNoAsk(String permissionName) {
                OkCancelDialog dialog = new OkCancelDialog(context,
                        context.getResources().getString(R.string.permissionPhotoLibraryUsageDescription),
                        context.getResources().getString(R.string.commonCancelBtnLabel),
                        context.getResources().getString(R.string.permissionSettingLabel));
                dialog.setCancelable(false);
                dialog.setListener(new OkCancelDialog.OkCancelListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void onCancel() {
                        openAppSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                });
                dialog.show();
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * 打开系统设置界面
     */
    private void openAppSettings(String selectPermissionName) {
        // Opens the system app-details screen for this package, addressed by a "package:" URI.
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
