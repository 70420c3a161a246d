/*
 * Builds a ViewPager of pages, one per DeviceModel. Each page shows the camera's saved capture, or
 * a default image if there is none, with a dark strip for its name. Pages for devices with guest
 * flag 2 get refuse and accept buttons that report to GuestActionListener and have no page click.
 * All other pages report their position to OnItemClickListener. Auto play posts a Runnable on the
 * main looper that moves to the next page, wrapping around, every 3 seconds until stopAutoPlay
 * removes it.
 */
package com.briririo.smarthome.business.workbench.main;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.cameramodule.util.FileUtils;
import com.olympia.babyruf.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's carousel of cameras: one page per camera with its last picture and name,
 * turning by itself while auto play runs. A camera shared with the user and still waiting
 * (guest flag 2) shows refuse and accept buttons instead of opening.
 */
public class BannerLayout extends FrameLayout {

    /**
     * Auto play step in milliseconds, used for the first post and each repost.
     */
    private static final long AUTO_PLAY_DELAY = 3000;

    /**
     * Bound to the main looper, so page changes from auto play run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * setViewUrls replaces this with the caller's list itself; it is not copied. The adapter's
     * page count follows this list.
     */
    private List<DeviceModel> devices = new ArrayList<>();
    private ViewPager pager;
    private OnItemClickListener itemClickListener;
    private GuestActionListener guestActionListener;
    /**
     * Guards startAutoPlay so only one chain of nextPage posts runs at a time.
     */
    private boolean autoPlay;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // Wraps to the first page. For example, with 3 devices and page 2 showing, (2 + 1) % 3
            // = 0. With 0 or 1 devices nothing moves.
            if (pager != null && devices.size() > 1) {
                pager.setCurrentItem((pager.getCurrentItem() + 1) % devices.size());
            }
            // Reposts even when it did not move, so auto play keeps running and resumes turning
            // once there is more than one device.
            handler.postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public BannerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLisenter(GuestActionListener listener) {
        this.guestActionListener = listener;
    }

    public void setOnBannerItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Each call throws away the old pager and builds a new one, so it starts again on the first
     * page.
     */
    public void setViewUrls(List<DeviceModel> devices) {
        this.devices = devices;
        removeAllViews();
        pager = new ViewPager(getContext());
        pager.setAdapter(new BannerAdapter());
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Without the flag check, a second call would post a second chain and pages would turn twice
     * as often.
     */
    public void startAutoPlay() {
        if (!autoPlay) {
            autoPlay = true;
            handler.postDelayed(nextPage, AUTO_PLAY_DELAY);
        }
    }

    /**
     * Removing the callback cancels both a pending first post and the self-reposting chain.
     */
    public void stopAutoPlay() {
        autoPlay = false;
        handler.removeCallbacks(nextPage);
    }

    private View createPage(final int position) {
        final DeviceModel device = devices.get(position);
        FrameLayout page = new FrameLayout(getContext());
        ImageView picture = new ImageView(getContext());
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The picture comes from a per-device file in the app's DCIM folder, under the file name
        // given here.
        String file = FileUtils.getAppDcimFilePath(getContext(), device.getDeviceId(), "captrue.jpg");
        if (new File(file).exists()) {
            // Decodes the full file on the UI thread each time a page is created.
            picture.setImageBitmap(BitmapFactory.decodeFile(file));
        } else {
            // Fallback image when no capture file exists for this device.
            picture.setImageResource(R.mipmap.icon_camera_bg);
        }
        page.addView(picture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(getContext());
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        // Translucent black strip: alpha 0x80 out of 0xFF, about half opacity.
        bottom.setBackgroundColor(Color.parseColor("#80000000"));
        TextView name = new TextView(getContext());
        name.setTextColor(Color.WHITE);
        name.setText(device.getDeviceName());
        // Zero width with weight 1 lets the name fill the leftover space, which pushes any buttons
        // to the right edge.
        bottom.addView(name, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Checking for null first avoids an unboxing NullPointerException on a missing flag.
        if (device.getGuestFlag() != null && device.getGuestFlag() == 2) {
            // Refuse sends acceptFlag 0 and accept sends 1. A pending page gets no page click.
            bottom.addView(guestButton(device, R.string.bannerGuestRefuse, 0));
            bottom.addView(guestButton(device, R.string.bannerGuestAccept, 1));
        } else {
            page.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click with no listener set does nothing.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
        }
        page.addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        return page;
    }

    /**
     * The device and flag are captured in the click. Nothing happens if no GuestActionListener is
     * set.
     */
    private Button guestButton(final DeviceModel device, int text, final int acceptFlag) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (guestActionListener != null) {
                    guestActionListener.onGuestAction(device, acceptFlag);
                }
            }
        });
        return button;
    }

    /**
     * Builds a fresh page for each instantiateItem call and removes it in destroyItem, so nothing
     * is cached between visits.
     */
    private class BannerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages serve as their own keys, because instantiateItem returns the view it adds.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = createPage(position);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface GuestActionListener {
        void onGuestAction(DeviceModel model, int acceptFlag);
    }
}
