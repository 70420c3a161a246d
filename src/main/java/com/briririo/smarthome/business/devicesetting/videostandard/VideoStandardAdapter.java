/*
 * Lists the codec choices for the video standard screen. The selected row gets blue text and a
 * visible check icon, and every other row gets the textBlackBlue color with the icon hidden.
 * Selection lives in each item's own flag: selectCodec sets the flags by name and redraws, and
 * getView only reads them.
 */
package com.briririo.smarthome.business.devicesetting.videostandard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.olympia.babyruf.R;

import java.util.List;

public class VideoStandardAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so selectCodec changes the flags on the caller's item objects.
     */
    private List<VideoStandardItem> items;

    public VideoStandardAdapter(Context context) {
        this.context = context;
    }

    /**
     * Does not redraw, and getCount reads items directly, so this must run before the list view
     * queries the adapter.
     */
    public void setItems(List<VideoStandardItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getItemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public VideoStandardItem getItemAt(int index) {
        return items.get(index);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_videostandard_list, viewGroup, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        //update text
        VideoStandardItem item = getItemAt(i);
        holder.nameText.setText(item.getName());

        //update selected icon
        if (item.isSelected()) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.material_blue_500));
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not change
            // when the selection moves.
            holder.checkIcon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * 选中指定的编码，其余取消选中
     */
    public void selectCodec(String codec) {
        for (int i = 0; i < getCount(); i++) {
            VideoStandardItem item = getItemAt(i);
            // Every item whose name matches is selected and all others are cleared, so a name that
            // matches nothing clears every selection.
            if (item.getName().equals(codec)) {
                items.get(i).setSelected(true);
            } else {
                items.get(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView nameText;
        ImageView checkIcon;

        public ViewHolder(View contentView) {
            nameText = contentView.findViewById(R.id.tv_videostandard);
            checkIcon = contentView.findViewById(R.id.iv_videostandard);
        }
    }
}
