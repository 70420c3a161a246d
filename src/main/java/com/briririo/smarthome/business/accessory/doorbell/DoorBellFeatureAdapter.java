/*
 * Shows each feature name as a list row with a doorbell icon. The row whose string is the one held
 * in DoorBellFeaturesActivity.selectedFeature keeps the icon in colour and shows a check mark;
 * every other row gets a grayscale icon and no mark. Inflated rows keep their child views in a
 * ViewHolder stored as the view tag, so recycled rows skip the lookups.
 */
package com.briririo.smarthome.business.accessory.doorbell;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.olympia.babyruf.R;

import java.util.List;

public class DoorBellFeatureAdapter extends BaseAdapter {
    private Context context;
    private List<String> features;

    public DoorBellFeatureAdapter(Context context, List<String> data) {
        this.context = context;
        this.features = data;
    }

    @Override
    public int getCount() {
        return features.size();
    }

    @Override
    public Object getItem(int position) {
        return features.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_doorbell_feature, null);
            holder = new ViewHolder();
            holder.icon = convertView.findViewById(R.id.iv_door_bell_icon);
            holder.nameText = convertView.findViewById(R.id.tv_feature_name);
            holder.checkIcon = convertView.findViewById(R.id.iv_feature_choose);
            // 将Holder存储到convertView中
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Saturation 0 turns the icon grayscale. The filter is rebuilt on every call and only
        // applied to rows that are not selected.
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        holder.nameText.setText(features.get(position));
        holder.icon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_door_dingdong));
        // This compares references, not text. A row matches only when selectedFeature holds the
        // very String object stored in this list, which the activity ensures by assigning list
        // elements to it.
        if (features.get(position) == DoorBellFeaturesActivity.selectedFeature) {
            // Both branches set the icon filter and the check image, because a recycled row may
            // still carry the other state from its previous position.
            holder.icon.setColorFilter(null);
            holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_check));
        } else {
            holder.icon.setColorFilter(filter);
            holder.checkIcon.setImageDrawable(null);
        }
        return convertView;
    }

    static class ViewHolder {
        ImageView icon;
        TextView nameText;
        ImageView checkIcon;
    }
}
