/*
 * Renders a list of ActionInfo entries as swipe-to-delete rows built from the item_scene_trigger
 * layout. Each row has a product icon, the product name and a detail line naming the skill. For
 * five switch-style skill identifiers, the detail line also starts with an on/off word parsed from
 * the action's skill JSON. The adapter edits its list in place through addAction, removeAction,
 * replaceAction and setActions, each followed by notifyDataSetChanged. While editable is true, a
 * tap on a row's delete button hands the ActionInfo and its position to the ItemClickListener.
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

public class TriggerAdapter extends BaseAdapter {

    private Context              context;
    private List<ActionInfo> actions;
    private ItemClickListener    clickListener;
    /**
     * While false, swiping is disabled, the arrow is hidden and no delete listener is set on bind.
     */
    private boolean              editable = true;

    public TriggerAdapter(Context context, List<ActionInfo> actList) {
        this.context = context;
        this.actions = actList;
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
        return actions.size();
    }

    @Override
    public Object getItem(int position) {
        return actions.get(position);
    }

    /**
     * Exposes the live list that the add, remove and replace methods change.
     */
    public List<ActionInfo> getActions() {
        return actions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ActionInfo act = actions.get(position);
        ViewHolder viewHolder;
        // Inflates and tags a new ViewHolder only when there is no view to recycle; recycled views
        // reuse the tagged holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_scene_trigger, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SkillProd prod = act.getProduct();
        if (prod != null) {
            viewHolder.nameText.setText(prod.getProdName());

            Skill skill = act.getSkill();
            if (skill != null) {
               String skillData = act.getAction().getSkill();

                // Worked example: for identifier "motionCtrl" with val "1", the text becomes the
                // turn-on string, a space, then the skill name. With a val other than "1" or "0",
                // it becomes a leading space followed by the name.
                if ("camaraCtrl".equals(skill.getIdentifier()) || "motionCtrl".equals(skill.getIdentifier()) || "soundCtrl".equals(skill.getIdentifier())
                        || "doorSensorSirenCtrl".equals(skill.getIdentifier()) || "doorSensorPushCtrl".equals(skill.getIdentifier())) {
                    SystemSkillSwitch systemSkillSwitch = GsonUtil.gson().fromJson(skillData, SystemSkillSwitch.class);
                    String text = "";
                    if (systemSkillSwitch != null) {
                        if ("1".equals(systemSkillSwitch.getVal())) {
                            text += context.getString(R.string.skillExecuteDoorSensoTurnOn);
                        } else if ("0".equals(systemSkillSwitch.getVal())) {
                            text += context.getString(R.string.skillExecuteDoorSensoTurnOff);
                        }
                    }
                    text += " " + skill.getName();
                    viewHolder.detailText.setText(text);
                } else {
                    viewHolder.detailText.setText(skill.getName());
                }
            }

            // The icon comes from the product rather than the skill, so it is set even when the
            // action has no skill.
            DeviceIcons.setIconByProd(prod, viewHolder.icon);

            if (editable) {
                // Rebound every time so the captured act and position belong to the row now shown
                // in this recycled view.
                viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (clickListener != null) {
                            clickListener.onItemClick(act, position);
                        }
                    }
                });
                viewHolder.nextArrow.setVisibility(View.VISIBLE);
            } else {
                viewHolder.nextArrow.setVisibility(View.GONE);
            }
        }
        // 侧滑删除
        viewHolder.swipeLayout.setSwipeEnabled(editable);
        // Closing on each bind keeps a recycled row from appearing still swiped open.
        viewHolder.swipeLayout.close();
        return convertView;
    }

    /**
     * Appends to the current list in place, so that list must accept additions.
     */
    public void addAction(ActionInfo act) {
        actions.add(act);
        notifyDataSetChanged();
    }

    public void removeAction(ActionInfo act) {
        // Removes only the first element equal to act; the adapter redraws even when nothing
        // matched.
        if (actions.indexOf(act) != -1) {
            actions.remove(act);
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps the backing list by reference; later add, remove and replace calls act on this new
     * list.
     */
    public void setActions(List<ActionInfo> acts) {
        actions = acts;
        notifyDataSetChanged();
    }

    public void replaceAction(ActionInfo replaced, ActionInfo replacement) {
        // replaced must be in the list: otherwise indexOf returns -1 and List.set(-1, …) throws
        // IndexOutOfBoundsException. The replacement keeps the old position.
        int idx = actions.indexOf(replaced);
        actions.set(idx, replacement);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the row id, so ids are not stable across removals.
        return position;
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

    public interface ItemClickListener {
        public void onItemClick(ActionInfo act, int pos);
    }
}
