/*
 * Shows a list of skills, each with an icon and a name, in one of two modes. In normal mode a
 * check mark appears on the skill whose identifier matches currentSkill, and tapping a row reports
 * onSkillChosen. In edit mode every row shows an arrow, and tapping a row reports onSkillDetail.
 * In both modes any skill found in selectedSkills is grayed out and its row is disabled. Each
 * setter replaces its piece of state and calls notifyDataSetChanged so all rows redraw.
 */
package com.briririo.smarthome.business.skill.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.smarthome.business.family.DeviceIcons;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.olympia.babyruf.R;

import java.util.List;

public class SkillAdapter extends BaseAdapter {
    Context context;
    List<Skill> skills;
    Skill currentSkill;
    List<Skill> selectedSkills;
    SkillAdapterListener listener;
    boolean editMode;
    /**
     * A colour matrix with saturation 0 renders icons in grayscale; it is built once in the
     * constructor and shared by all rows.
     */
    ColorMatrixColorFilter grayFilter;

    public SkillAdapter(Context context,List<Skill> skills, Skill currentSkill) {
        this.context = context;
        this.skills = skills;
        this.currentSkill = currentSkill;
        ColorMatrix colorMatrix= new ColorMatrix();
        colorMatrix.setSaturation(0);
        grayFilter = new ColorMatrixColorFilter(colorMatrix);
    }

    /**
     * Replaces the list reference; the adapter does not copy it.
     */
    public void setSkills(List<Skill> skills) {
        this.skills = skills;
        notifyDataSetChanged();
    }

    public void setCurrentSkill(Skill currentSkill) {
        this.currentSkill=currentSkill;
        notifyDataSetChanged();
    }

    public void setSelectedSkills(List<Skill> selectedSkills) {
        this.selectedSkills=selectedSkills;
        notifyDataSetChanged();
    }

    /**
     * Without a listener, row taps do nothing.
     */
    public void setListener(SkillAdapterListener listener) {
        this.listener=listener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The skills list must not be null, because both the count and getView read it directly.
        return skills.size();
    }

    @Override
    public Object getItem(int i) {
        return skills.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Skill skill  = skills.get(i);

        SkillViewHolder holder;
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_skill,viewGroup,false);
            holder = new SkillViewHolder(view);
            view.setTag(holder);
        }else {
            holder = (SkillViewHolder) view.getTag();
        }
        holder.nameView.setText(skill.getName());

        //图标
        DeviceIcons.setIconBySkill(skill,holder.icon);

        // Resets the gray filter, enabled state and text colour first, because a recycled row may
        // still carry the disabled look of the skill it showed before.
        holder.icon.clearColorFilter();
        holder.root.setEnabled(true);
        // Restores the colours captured when the holder was created, which are the layout's
        // original text colours.
        holder.nameView.setTextColor(holder.defaultNameColors);
        holder.checkView.clearColorFilter();

        if(!editMode) {
            // Hidden by default, so when currentSkill is null no row is checked.
            holder.checkView.setVisibility(View.GONE);
            if (currentSkill != null) {
                // Skills are matched by identifier rather than by object identity, so each skill's
                // identifier must be non-null.
                if (skill.getIdentifier().equals(currentSkill.getIdentifier())) {
                    holder.checkView.setVisibility(View.VISIBLE);
                }else {
                    holder.checkView.setVisibility(View.GONE);
                }
            }

            if (selectedSkills != null) {
                // An already-selected skill is shown as checked but grayed and disabled; a
                // disabled row delivers no click, so it cannot be chosen again.
                for(Skill skill2:selectedSkills) {
                    if (skill.getIdentifier().equals(skill2.getIdentifier())) {
                        holder.checkView.setVisibility(View.VISIBLE);
                        holder.icon.setColorFilter(grayFilter);
                        holder.root.setEnabled(false);
                        holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_a8a4a4));
                        holder.checkView.setColorFilter(grayFilter);
                    }
                }
            }

            // The listener is reattached on every bind so that it captures the skill now shown in
            // this recycled row.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener!=null) {
                        listener.onSkillChosen(skill);
                    }
                }
            });
        }else {
            // In edit mode the check view is reused to show an arrow image.
            holder.checkView.setImageResource(R.mipmap.icon_arrow_next);
            holder.checkView.setVisibility(View.VISIBLE);

            // Selected skills are grayed and disabled here as in normal mode, but the arrow itself
            // is not filtered.
            if (selectedSkills != null) {
                for(Skill skill2:selectedSkills) {
                    if (skill.getIdentifier().equals(skill2.getIdentifier())) {
                        holder.icon.setColorFilter(grayFilter);
                        holder.root.setEnabled(false);
                        holder.nameView.setTextColor(context.getResources().getColor(R.color.gray_a8a4a4));
                    }
                }
            }

            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener!=null) {
                        listener.onSkillDetail(skill);
                    }
                }
            });
        }

        return view;
    }

    /**
     * Callback for row taps: onSkillChosen fires in normal mode and onSkillDetail in edit mode.
     */
    public interface SkillAdapterListener {
        void onSkillChosen(Skill skill);
        void onSkillDetail(Skill skill);
    }

    class SkillViewHolder {
        LinearLayout root;
        ImageView icon;
        TextView nameView;
        ImageView checkView;
        ColorStateList defaultNameColors;

        public SkillViewHolder(View view) {
            root = view.findViewById(R.id.ll_skill_item);
            icon = view.findViewById(R.id.iv_skill_icon);
            nameView = view.findViewById(R.id.tv_skill_name);
            checkView = view.findViewById(R.id.iv_check);
            // Captured when the row is first inflated, before any gray colour is applied, so that
            // getView can restore it.
            defaultNameColors = nameView.getTextColors();
        }
    }
}
