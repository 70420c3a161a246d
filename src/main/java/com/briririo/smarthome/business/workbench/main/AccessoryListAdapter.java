/*
 * Shows a family's accessories as RecyclerView tiles, each one third of the parent's width. Each
 * tile gets an icon and name colour from the device's model code. Tapping a tile opens the
 * accessory edit screen with that device. The list reference can be swapped through setDevices,
 * which redraws every tile.
 */
package com.briririo.smarthome.business.workbench.main;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.cameramodule.model.DeviceModel;
import com.briririo.smarthome.business.accessory.AccessoryModifyActivity;
import com.olympia.babyruf.R;

import java.util.List;

/**
 * 配件列表
 */
public class AccessoryListAdapter extends RecyclerView.Adapter<AccessoryListAdapter.AccessoryViewHolder> {
    private Context context;
    private RecyclerView recyclerView;
    /**
     * May be null, either from the constructor or from setDevices; getItemCount then reports zero
     * rows.
     */
    private List<DeviceModel> devices;

    public AccessoryListAdapter(Context context, List<DeviceModel> datas) {
        this.devices = datas;
        this.context = context;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public AccessoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching gives the view layout params of the
        // parent's type, so getLayoutParams below is not null.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_accessory, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Three tiles fit across the parent: a 1080 px parent gives tiles 360 px wide.
        layoutParams.width = parent.getWidth() / 3;
        view.setLayoutParams(layoutParams);
        AccessoryViewHolder holder = new AccessoryViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AccessoryViewHolder holder, int position) {
        // The model code picks the icon and name colour. Unknown codes get the generic icon, and
        // the name gets the text colour the layout gave the view.
        final DeviceModel model = devices.get(position);
        if ("010401".equals(model.getModelCode())) {//传感器
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_sensor));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.sensor_textcolor));
        } else if ("010402".equals(model.getModelCode()) ||
                "010407".equals(model.getModelCode())) {//门口机
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_doorbell));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.doorbell_textcolor));
        } else if ("010403".equals(model.getModelCode())) {//灯光
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_rgb_led));
            holder.nameView.setTextColor(context.getResources().getColor(R.color.light_textcolor));
        } else {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_accessory_unknow));
            // Holders are recycled, so a holder that last showed a sensor would keep the sensor
            // colour without this reset to the colour captured when the holder was built.
            holder.nameView.setTextColor(holder.defaultNameColors);
        }
        holder.nameView.setText(model.getDeviceName());

        // The listener is replaced on every bind and captures this position's model, so a recycled
        // tile opens the device it now shows.
        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, AccessoryModifyActivity.class);
                // The whole DeviceModel travels in the intent under "accessory_device", which the
                // edit screen reads back.
                intent.putExtra("accessory_device", model);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        if (devices == null) {
            return 0;
        }
        return devices.size();
    }

    /**
     * Replaces the list reference rather than copying it, then redraws every row; passing null
     * empties the list.
     */
    public void setDevices(List<DeviceModel> devices) {
        this.devices = devices;
        this.notifyDataSetChanged();
    }

    class AccessoryViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private RelativeLayout containerLayout;
        private ColorStateList defaultNameColors;

        public AccessoryViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.iv_accessory_image);
            nameView = itemView.findViewById(R.id.tv_accessory_name);
            // Read once, before any bind changes the colour, so it holds the text colour from the
            // layout.
            defaultNameColors = nameView.getTextColors();
            containerLayout = itemView.findViewById(R.id.ll_item_container);
        }
    }
}
