/*
 * Binds a list of ActionInfo entries to swipe-to-delete rows through a BaseAdapter. getView reuses
 * recycled rows through the ViewHolder tag. Each row shows the product name, a label chosen from
 * the skill identifier, a skill-based icon and an on/off status parsed from the action's skill
 * JSON. The editable flag, changed through setEditable, turns swiping and the arrow on or off. A
 * tap on the delete button reports the ActionInfo and its position to the ItemClickListener. The
 * adapter keeps the list it is given rather than a copy, so setActions, or outside edits followed
 * by notifyDataSetChanged, change what is shown.
 */
package com.briririo.smarthome.business.family.sceneedit.action;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.swipeview.SwipeLayout;
import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.skill.action.switchskill.SystemSkillSwitch;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.olympia.babyruf.R;
import com.vise.xsnow.common.GsonUtil;

import java.util.List;

public class SystemActionAdapter extends BaseAdapter {

    private Context           context;
    private List<ActionInfo>  actions;
    private ItemClickListener clickListener;
    /**
     * Starts true; while false, rows cannot be swiped and no delete listener is attached during
     * binding.
     */
    private boolean           editable = true;

    public SystemActionAdapter(Context context, List<ActionInfo> actList) {
        this.context = context;
        this.actions = actList;
    }

    public void setClickListener(ItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Rebinds every visible row so the swipe and arrow state follow the new flag at once.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return actions.size();
    }

    @Override
    public Object getItem(int position) {
        return actions.get(position);
    }

    /**
     * Returns the same list instance the adapter renders, not a copy.
     */
    public List<ActionInfo> getActions() {
        return actions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Captured as final so the delete click listener below reports this row's item and
        // position.
        final ActionInfo act = actions.get(position);
        ViewHolder viewHolder;
        // A null convertView means a fresh row: inflate it and store a ViewHolder as its tag.
        // Otherwise reuse the holder saved on the recycled view, which avoids repeating the
        // findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_system_action, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SkillProd prod = act.getProduct();
        // Everything except the swipe state is bound only when the action has a product.
        if (prod != null) {
            viewHolder.nameText.setText(prod.getProdName());

            Skill skill = act.getSkill();
            if (skill != null) {
                // Identifiers "camaraCtrl", "motionCtrl" and "soundCtrl" share one label, and the
                // two door-sensor identifiers share another. Any other skill gets an empty detail
                // line, so a recycled row does not keep an older label.
                if ("camaraCtrl".equals(skill.getIdentifier()) || "motionCtrl".equals(skill.getIdentifier()) || "soundCtrl".equals(skill.getIdentifier())) {
                    viewHolder.detailText.setText(context.getString(R.string.editSceneAlCameraLabel));
                } else if ("doorSensorSirenCtrl".equals(skill.getIdentifier()) || "doorSensorPushCtrl".equals(skill.getIdentifier())) {
                    viewHolder.detailText.setText(context.getString(R.string.editSceneAllPeriLabel));
                } else {
                    viewHolder.detailText.setText(null);
                }

                // The icon is picked from the skill, so it is only set when a skill is present.
                DeviceIcons.setIconBySkill(skill, viewHolder.icon);
            }

            if (editable) {
                // The listener is installed on each bind so the position it reports matches the
                // row now shown in this recycled view.
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (clickListener != null) {
                            clickListener.onItemClick(act, position);
                        }
                    }
                });
                viewHolder.nextArrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nextArrow.setVisibility(View.GONE);
            }

            // Cleared first because only the values "1" and "0" set a status below. Any other
            // value, or a skill that does not parse, leaves the line empty rather than showing an
            // older status.
            viewHolder.statusText.setText(null);
            String skillData = act.getAction().getSkill();
            // Reads the action's skill JSON string as a SystemSkillSwitch. For example, a val of
            // "1" selects the turn-on string and "0" the turn-off string.
            SystemSkillSwitch systemSkillSwitch = GsonUtil.gson().fromJson(skillData, SystemSkillSwitch.class);
            if (systemSkillSwitch != null) {
                if ("1".equals(systemSkillSwitch.getVal())) {
                    viewHolder.statusText.setText(context.getString(R.string.skillExecuteDoorSensoTurnOn));
                } else if ("0".equals(systemSkillSwitch.getVal())) {
                    viewHolder.statusText.setText(context.getString(R.string.skillExecuteDoorSensoTurnOff));
                }
            }
        }
        // 侧滑删除
        viewHolder.swipeLayout.setSwipeEnabled(editable);
        // Closed on every bind because the view may be a recycled row that was left swiped open.
        viewHolder.swipeLayout.close();
        return convertView;
    }

    /**
     * Replaces the backing list by reference and redraws; later getActions calls return this list.
     */
    public void setActions(List<ActionInfo> acts) {
        actions = acts;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so an id changes when items before it are removed.
        return position;
    }

    class ViewHolder {
        SwipeLayout swipeLayout;

        TextView    deleteButton;
        ImageView   icon;
        TextView    nameText;
        TextView    detailText;
        TextView    statusText;
        ImageView   nextArrow;

        public ViewHolder(View convertView) {
            swipeLayout = (SwipeLayout)convertView.findViewById(R.id.sl_trigger);
            deleteButton = (TextView) convertView.findViewById(R.id.tv_swipe_delete);
            icon = (ImageView) convertView.findViewById(R.id.iv_action_icon);
            nameText = (TextView) convertView.findViewById(R.id.iv_action_name);
            detailText = (TextView) convertView.findViewById(R.id.iv_action_detail);
            statusText = (TextView) convertView.findViewById(R.id.tv_action_status);
            nextArrow = (ImageView) convertView.findViewById(R.id.iv_next);
        }
    }

    public interface ItemClickListener {
        public void onItemClick(ActionInfo act, int pos);
    }
}
