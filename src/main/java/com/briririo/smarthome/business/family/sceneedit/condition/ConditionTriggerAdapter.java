/*
 * Displays and edits a list of scene conditions as swipe-to-delete rows, using the product's model
 * code to pick each row's icon and detail line. Binding matches ConditionAdapter: a cron-based
 * timing line, an empty manual line, the skill name for device codes, and click or double-click
 * icons for one code. Here the arrow is also hidden for "010407" rows. The list passed in is held
 * by reference and changed in place by addCondition, removeCondition and replaceCondition, each
 * calling notifyDataSetChanged so the attached view redraws. The editable flag gates swiping and
 * the delete callback, which reports the tapped ConditionInfo and its position.
 */
package com.briririo.smarthome.business.family.sceneedit.condition;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.swipeview.SwipeLayout;
import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.business.skill.condition.timing.TimerSkillData;
import com.briririo.smarthome.framework.util.CronParser;
import com.briririo.smarthome.framework.util.CronSchedule;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.common.GsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ConditionTriggerAdapter extends BaseAdapter {
    private Context                context;
    private List<ConditionInfo> conditions;
    private ItemClickListener      clickListener;
    /**
     * Defaults to true; when false, rows neither swipe nor get a delete listener, though the
     * model-code arrow rule in getView still applies.
     */
    private boolean                editable = true;

    public ConditionTriggerAdapter(Context context, List<ConditionInfo> conditions) {
        this.context = context;
        this.conditions = conditions;
    }

    /**
     * Appends in place to the current list, so the list given to the constructor or setConditions
     * must allow additions.
     */
    public void addCondition(ConditionInfo conditionInfo) {
        conditions.add(conditionInfo);
        notifyDataSetChanged();
    }

    /**
     * Swaps the backing list by reference; later add, remove and replace calls act on this new
     * list.
     */
    public void setConditions(List<ConditionInfo> newConditions) {
        conditions = newConditions;
        notifyDataSetChanged();
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return conditions.size();
    }

    @Override
    public Object getItem(int position) {
        return getConditionAt(position);
    }

    /**
     * Returns the live list, so changes made through it appear after the next
     * notifyDataSetChanged.
     */
    public List<ConditionInfo> getConditions() {
        return conditions;
    }

    public ConditionInfo getConditionAt(int position) {
        return conditions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ConditionInfo condition = conditions.get(position);
        ViewHolder viewHolder;
        // New rows are inflated and tagged with a ViewHolder; recycled rows take the holder back
        // from their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_trigger, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SkillProd prod = condition.getProduct();
        if (prod != null) {
            viewHolder.nameText.setText(prod.getProdName());

            // Only the listed model codes set an icon and detail text; other codes leave them
            // untouched on this bind.
            if ("FF0002".equals(prod.getModelCode())) { // 定时任务
                viewHolder.icon.setImageResource(R.mipmap.ic_timing);
                bindTimingText(viewHolder, condition);
            } else if ("FF0001".equals(prod.getModelCode())) { // 手动触发
                viewHolder.icon.setImageResource(R.mipmap.ic_manual);
                bindManualText(viewHolder, condition);
            } else if ("010320".equals(prod.getModelCode())) { // 摄像头
                viewHolder.icon.setImageResource(R.mipmap.ic_device_camera);
                bindSkillName(viewHolder, condition);
            } else if ("010401".equals(prod.getModelCode())) { // 传感器
                viewHolder.icon.setImageResource(R.mipmap.icon_sensor);
                bindSkillName(viewHolder, condition);
            } else if ("010324".equals(prod.getModelCode())) {
                viewHolder.icon.setImageResource(R.mipmap.ic_cc);
                bindSkillName(viewHolder, condition);
            } else if ("010407".equals(prod.getModelCode())) {
                // Icon and detail are blanked first. A null skill, or an identifier other than
                // "singleClick" or "doubleClick", therefore shows no icon, and a null skill also
                // shows no text.
                Skill skill = condition.getSkill();
                viewHolder.icon.setImageDrawable(null);
                viewHolder.detailText.setText("");
                if (skill != null) {
                    if ("singleClick".equals(skill.getIdentifier())) {
                        viewHolder.icon.setImageResource(R.mipmap.ic_click);
                    } else if ("doubleClick".equals(skill.getIdentifier())) {
                        viewHolder.icon.setImageResource(R.mipmap.ic_double_click);
                    }
                    bindSkillName(viewHolder, condition);
                }

            }

            // In edit mode, the delete button reports this bind's condition and position to the
            // listener.
            if (editable) {
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(condition, position);
                        }
                    }
                });
                viewHolder.nextArrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nextArrow.setVisibility(View.GONE);
            }
            // Applied after the editable branch, this decides the arrow on its own: hidden for
            // "FF0001" and "010407", shown for every other code, in edit mode or not.
            if ("FF0001".equals(prod.getModelCode()) || "010407".equals(prod.getModelCode())) {
                viewHolder.nextArrow.setVisibility(View.GONE);
            } else {
                viewHolder.nextArrow.setVisibility(View.VISIBLE);
            }
        }

        // 侧滑删除
        viewHolder.swipeLayout.setSwipeEnabled(editable);
        // Reset on every bind so a recycled row does not keep an open swipe.
        viewHolder.swipeLayout.close();
        return convertView;
    }

    /**
     * Reads the timer JSON from the condition's skill field and parses its cron string. If
     * CronParser gives null, it returns without touching the detail text.
     */
    private void bindTimingText(ViewHolder viewHolder, ConditionInfo condition) {
        CronSchedule cron = CronParser.parse(GsonUtil.gson()
                .fromJson(condition.getCondition().getSkill(), TimerSkillData.class).getCron());
        if (cron == null) {
            return;
        }
        // Resulting layout: hour and minute with a colon, a newline, then the week days from
        // formatWeekDays with commas turned into spaces.
        StringBuilder sb = new StringBuilder(cron.getHour() + ":" + cron.getMinute() + "\n");
        List<Integer> cycles = new ArrayList<>();
        for (int i : cron.getWeekDays()) {
            cycles.add(i);
        }
        String cycleStr = VersionUtil.formatWeekDays(context, cycles);
        sb.append(cycleStr.replace(",", " ").trim()); // 去掉前后空格
        Spannable sp = new SpannableStringBuilder(sb);
        // Starting the span at the newline colours only the week-day line in #3399ff.
        int idx = sb.indexOf("\n");
        sp.setSpan(new ForegroundColorSpan(Color.parseColor("#3399ff")), idx, sb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        viewHolder.detailText.setText(sp);
    }

    /**
     * Always clears the detail line; the condition is unused.
     */
    private void bindManualText(ViewHolder viewHolder, ConditionInfo conditionInfo) {
        viewHolder.detailText.setText("");
    }

    /**
     * Reads the skill name directly, so the condition must carry a skill.
     */
    private void bindSkillName(ViewHolder viewHolder, ConditionInfo conditionInfo) {
        viewHolder.detailText.setText(conditionInfo.getSkill().getName());
    }

    /**
     * Removes the first entry equal to condition if present, and redraws in either case.
     */
    public void removeCondition(ConditionInfo condition) {
        if (conditions.indexOf(condition) != -1) {
            conditions.remove(condition);
        }
        notifyDataSetChanged();
    }

    public void replaceCondition(ConditionInfo replaced, ConditionInfo replacement) {
        // The old condition must be present: an index of -1 makes List.set throw
        // IndexOutOfBoundsException. The replacement takes the same position.
        int idx = conditions.indexOf(replaced);
        conditions.set(idx, replacement);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions and are not stable across removals.
        return position;
    }

    public interface ItemClickListener {
        public void onItemClick(ConditionInfo conditionInfo, int pos);
    }

    class ViewHolder {
        SwipeLayout swipeLayout;

        TextView    deleteButton;
        ImageView   icon;
        TextView    nameText;
        TextView    detailText;
        ImageView   nextArrow;

        public ViewHolder(View convertView) {
            swipeLayout = (SwipeLayout)convertView.findViewById(R.id.sl_trigger);
            deleteButton = (TextView) convertView.findViewById(R.id.tv_swipe_delete);
            icon = (ImageView) convertView.findViewById(R.id.iv_trigger_icon);
            nameText = (TextView) convertView.findViewById(R.id.iv_trigger_name);
            detailText = (TextView) convertView.findViewById(R.id.tv_trigger_detail);
            nextArrow = (ImageView) convertView.findViewById(R.id.iv_next);
        }
    }
}
