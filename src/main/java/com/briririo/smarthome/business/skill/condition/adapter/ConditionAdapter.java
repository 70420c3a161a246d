/*
 * Binds a list of SkillProd entries to rows that show an icon and a name, and reports a row tap to
 * an OnProdSelectListener. A row is selectable only when selectedType is -1 or equals the type
 * that Scene.getType derives from the product's model code. The same test decides whether the two
 * special model codes get a normal or a gray icon and text color.
 */
package com.briririo.smarthome.business.skill.condition.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.condition.SetConditionsActivity;
import com.olympia.babyruf.R;

import java.util.List;

public class ConditionAdapter extends BaseAdapter {
    Context context;
    List<SkillProd> items;

    /**
     * Optional callback for row taps, set through setConditionListener. While it is null, taps do
     * nothing.
     */
    SetConditionsActivity.OnProdSelectListener conditionListener;

    // -1 means every type can be selected
    private int selectedType = -1;

    /**
     * Replaces the whole list and redraws it. The list must not be null, because getCount calls
     * size() on it.
     */
    public void setItems(List<SkillProd> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setConditionListener(SetConditionsActivity.OnProdSelectListener conditionListener) {
        this.conditionListener = conditionListener;
    }

    /**
     * Pass -1 as selectedType to leave every product selectable. Pass a type value from
     * Scene.getType to allow only products of that type.
     */
    public ConditionAdapter(Context context, int selectedType, List<SkillProd> items) {
        this.context = context;
        this.selectedType = selectedType;
        this.items = items;
    }

    public class ViewHolder {
        public LinearLayout container;
        public ImageView icon;
        public TextView nameText;

        public ViewHolder(View view) {
            this.container = (LinearLayout) view.findViewById(R.id.ll_condition_item);
            this.icon = (ImageView) view.findViewById(R.id.iv_condition_icon);
            this.nameText = (TextView) view.findViewById(R.id.tv_condition_name);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across setItems calls.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        final SkillProd prod = items.get(position);
        // A ViewHolder is created and stored in the tag only for a freshly inflated row. A
        // recycled row reuses the holder from its tag.
        if (rowView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_condition, parent, false);
            viewHolder = new ViewHolder(rowView);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // The type is computed once here and captured by the click listener below, so the click
        // test matches how the row was drawn.
        final int type = Scene.getType(prod.getModelCode());
        String modelCode = prod.getModelCode();
        // For these two model codes, every branch sets both the icon and the text color, because a
        // recycled row may still hold the gray state of another item. Example: with selectedType
        // 2, an "FF0002" product whose type is 2 shows ic_timing in textBlackBlue. If its type is
        // 1, it shows icon_timing_gray in gray_a8a4a4.
        if("FF0002".equals(modelCode)){
            if (selectedType == -1 || selectedType == type) {
                viewHolder.icon.setImageResource(R.mipmap.ic_timing);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
            } else {
                viewHolder.icon.setImageResource(R.mipmap.icon_timing_gray);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.gray_a8a4a4));
            }
        }else if("FF0001".equals(modelCode)){
            if (selectedType == -1 || selectedType == type) {
                viewHolder.icon.setImageResource(R.mipmap.ic_manual);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
            } else {
                viewHolder.icon.setImageResource(R.mipmap.icon_manual_gray);
                viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.gray_a8a4a4));
            }
        }else{
            // Other model codes always use the DeviceIcons icon and the normal text color, even
            // when their type does not match. Only the click test below blocks them.
            DeviceIcons.setIconByModelCode(viewHolder.icon, prod.getModelCode());
            viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.textBlackBlue));
        }

        viewHolder.nameText.setText(prod.getProdName());
        // A new listener is attached on each bind, so a recycled row never reports the product it
        // showed before.
        viewHolder.container.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                // Taps on a product whose type does not match are ignored without any feedback.
                if (selectedType == -1 || selectedType == type) {
                    if (conditionListener != null) {
                        conditionListener.onProdSelected(prod);
                    }
                }
            }
        });
        return rowView;
    }
}
