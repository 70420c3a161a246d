/*
 * Backs the time zone list with three lists: allList holds the latest full data, displayList what
 * is shown, and selectedList at most one zone whose row is animated away. When getView binds a row
 * matching the selected zone, it plays a slide-out animation; when that ends, displayList is
 * rebuilt from allList without that zone and the selection is cleared. updateList decides per call
 * whether to arm a selection, drop the matched zone at once, or just replace the data.
 */
package com.briririo.smarthome.business.devicesetting.timezone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.model.TimezoneModel;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 时区列表适配器
 *
 */

public class TimezoneAdapter extends BaseAdapter {

    /**
     * View holder
     */
    static class ViewHolder {
        public TextView nameText;
        public TextView timeText;
        public ImageView checkedIcon;
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids do not stay with a zone when rows are removed.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return this.getZone(position);
    }

    /**
     * 选中的列表（移除时使用）
     */
    private List<TimezoneModel> selectedList = null;
    /**
     * 需要显示的列表（选中项被移除）
     */
    private List<TimezoneModel> displayList = null;
    /**
     * 选中项不移除时的全部数据列表
     */
    private List<TimezoneModel> allList = null;
    /**
     * Used to inflate row layouts and load the remove animation.
     */
    private Context context;

    public TimezoneAdapter(Context context) {
        this.context = context;
        this.selectedList = new ArrayList<>();
        this.displayList = new ArrayList<>();
        this.allList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        // Counts displayList, which can be one row shorter than allList after a removal.
        return displayList.size();
    }

    public TimezoneModel getZone(int position) {
        // Positions index the displayed list, matching what the ListView passes on a tap.
        return this.displayList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_timezone_list, null);
            viewHolder = new ViewHolder();
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_timezone_name);
            viewHolder.timeText = (TextView) convertView.findViewById(R.id.tv_timezone_time);
            viewHolder.checkedIcon = (ImageView) convertView.findViewById(R.id.iv_checked);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        TimezoneModel zone = this.displayList.get(position);
        viewHolder.nameText.setText(zone.getAppDisplay());
        viewHolder.timeText.setText(zone.getGmt());
        // Runs on every bind, so a row rebound while its zone is still selected restarts the
        // animation and gets another end listener.
        playRemoveAnimation(convertView, zone);
        return convertView;
    }

    /**
     * 设置选中项
     * @param zone 选中的时区
     */
    public void setSelected(TimezoneModel zone) {
        // Replaces any earlier pick so at most one zone is held; the refresh rebinds the rows,
        // which starts that row's animation.
        selectedList.clear();
        selectedList.add(zone);
        notifyDataSetChanged();
    }

    /**
     * 更新数据
     * @param timezoneList 数据列表
     * @param selectedIndex 选中项index
     */
    public void updateList(List<TimezoneModel> timezoneList, int selectedIndex) {
        // 只更新list
        if (selectedIndex < 0) {
            // No match for the device's id: the data is replaced and any pending pick is left as
            // it is.
            allList.clear();
            allList.addAll(timezoneList);
            setItems(timezoneList);
            return;
        }

        // 首次设置选中项
        if (selectedList.isEmpty()) {
            // First match: the device's zone is armed as the pick so its row animates out when
            // bound.
            selectedList.clear();
            selectedList.add(timezoneList.get(selectedIndex));
            allList.clear();
            allList.addAll(timezoneList);
            setItems(timezoneList);
            return;
        }

        // 修改相同的时区id
        TimezoneModel selected = selectedList.get(0);
        TimezoneModel compareZone = timezoneList.get(selectedIndex);
        if (selected.getId() == compareZone.getId()
                || (selected.getId() != null && selected.getId().equals(compareZone.getId()))) {
            // Same zone: the pick is dropped and the zone removed at once, with no animation.
            // allList keeps the full copy made before the removal, while the caller's list loses
            // that entry.
            selectedList.clear();
            allList.clear();
            allList.addAll(timezoneList);
            timezoneList.remove(selectedIndex);
            setItems(timezoneList);
            return;
        }

        // 不同id
        selectedList.clear();
        selectedList.add(timezoneList.get(selectedIndex));
        allList.clear();
        allList.addAll(timezoneList);
        setItems(timezoneList);
    }

    private void setItems(List<TimezoneModel> list) {
        // Copies the entries, so later changes to the passed list do not alter the display.
        this.displayList.clear();
        this.displayList.addAll(list);
        notifyDataSetChanged();
    }

    private void playRemoveAnimation(View view, TimezoneModel model) {
        // selectedList holds at most one zone, so this matches at most one row.
        for (TimezoneModel selected : selectedList) {
            // 找到选中项
            if (selected.getId().equals(model.getId())) {
                Animation removeAnim = AnimationUtils.loadAnimation(context, R.anim.up_out_item);
                // 动画结束（移除）
                bindRemoveListener(removeAnim, model);
                // 开始动画
                startViewAnimation(view, removeAnim);
            }
        }
    }

    private void bindRemoveListener(Animation listener, final TimezoneModel removed) {
        listener.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Rebuilt from allList rather than the current display, e.g. allList ids 1,2,3
                // with removed id 2 gives 1,3. Only the first matching id is dropped, and clearing
                // the pick stops later binds from animating again.
                displayList.clear();
                displayList.addAll(allList);
                for (int i = 0; i < displayList.size(); i++) {
                    if (displayList.get(i).getId().equals(removed.getId())) {
                        displayList.remove(i);
                        break;
                    }
                }
                selectedList.clear();
                notifyDataSetChanged();
            }
        });
    }

    private void startViewAnimation(View view, Animation anim) {
        view.startAnimation(anim);
    }
}
