/*
 * Backs the quality list with one row per ClarityItem, showing its name and, for the checked item,
 * a blue title and a visible check mark. selectClarity checks every item whose name matches,
 * clears the rest, and redraws. setItems must be called before the adapter is attached, because
 * getCount reads the list directly.
 */
package com.briririo.smarthome.business.devicesetting.clarity;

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

public class ClarityAdapter extends BaseAdapter {

    private Context context;
    private List<ClarityItem> items;

    /**
     * Keeps the caller's list itself, so selection changes alter the caller's items.
     */
    public void setItems(List<ClarityItem> items) {
        this.items = items;
    }

    public ClarityAdapter(Context context) {

        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getClarityItem(position);
    }

    public ClarityItem getClarityItem(int position){
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row id.
        return position;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row and its holder from the view tag, inflating a new row only when
        // none is given.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_videostandard_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ClarityItem item = getClarityItem(position);
        holder.title.setText(item.getName());
        if (item.isSelected()) {
            holder.title.setTextColor(context.getResources().getColor(R.color.material_blue_500));
            holder.check.setVisibility(View.VISIBLE);
        } else {
            holder.title.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
            // INVISIBLE rather than GONE keeps the check mark's space, so rows keep the same
            // layout whether checked or not.
            holder.check.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView title;
        ImageView check;
        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.tv_videostandard);
            check = (ImageView) view.findViewById(R.id.iv_videostandard);
        }
    }

    /**
     * Matches by display name. A null or unknown name clears every row; for example
     * selectClarity(null) leaves nothing checked.
     */
    public void selectClarity(String clary){
        for(int i=0; i<getCount(); i++){
            if(getClarityItem(i).getName().equals(clary)){
                items.get(i).setSelected(true);
            }else{
                items.get(i).setSelected(false);
            }
        }

        notifyDataSetChanged();
    }
}
