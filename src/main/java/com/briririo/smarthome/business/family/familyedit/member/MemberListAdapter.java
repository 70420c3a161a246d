/*
 * ListView adapter for family members, where each row can swipe to reveal a delete button.
 * `setMembers` stores the caller's list, moves the member whose id matches the given user id to
 * the top, and `getView` treats that top row as the admin row. Tapping delete only reports the
 * member and position to the `OnMemberActionListener`. The caller then decides whether to call
 * `removeMember`, which may decline and leave the list unchanged. The adapter keeps the list
 * passed to `setMembers`, so its reordering and removals also change the caller's list.
 */
package com.briririo.smarthome.business.family.familyedit.member;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.swipeview.SwipeLayout;
import com.briririo.smarthome.business.family.bean.MemberBean;
import com.briririo.smarthome.framework.network.response.UserInfoResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.SpCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MemberListAdapter extends BaseAdapter{

    private Context context;
    private List<MemberBean> members = new ArrayList<>();
    private OnMemberActionListener actionListener;
    /**
     * Set only by `setMembers`. The list starts empty, so `getView` and `removeMember` always run
     * after it has been set.
     */
    private String currentUserId;

    public MemberListAdapter(Context context){
        this.context = context;
    }
    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int i) {
        return members.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        MemberViewHolder holder;
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_famiily_member_edit, viewGroup, false);
            holder = new MemberViewHolder(view);
            view.setTag(holder);
        }else {
            holder = (MemberViewHolder) view.getTag();
        }

        // The listener is rebound on every call, so a recycled row reports its current position
        // rather than the one it was first built for.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(actionListener != null){
                    actionListener.onAction(members.get(position), position);
                }
            }
        });
        // Recycled views may still be swiped open from a previous row, so each bind resets the row
        // to closed.
        holder.swipeLayout.close();
        MemberBean bean = members.get(position);
        // State 0 marks a pending invitation. State 1 marks an accepted member, shown as admin
        // when the id matches the user id passed to `setMembers`.
        if(bean.getState() == 0){
            holder.avatarView.setImageResource(R.mipmap.icon_member_invite);
            holder.statusView.setText(context.getString(R.string.editFamilyInvitedLabel));
        } else if(bean.getState() == 1){
            if(currentUserId.equals(bean.getUserId())){
                holder.avatarView.setImageResource(R.mipmap.icon_member_admin);
                holder.statusView.setText(context.getString(R.string.editFamilyAdminLabel));
            } else {
                holder.avatarView.setImageResource(R.mipmap.icon_member_accept);
                holder.statusView.setText(context.getString(R.string.editFamilyMemberLabel));
            }
        }
        holder.nickView.setText(bean.getNickname());
        holder.emailView.setText(bean.getAccount());
        // Row 0 is always the admin placed there by `setMembers`, so its delete panel can't be
        // revealed. Every other row sets the flag back to true, because views are recycled.
        if(position == 0){
            holder.swipeLayout.setRightSwipeEnabled(false);
        } else{
            holder.swipeLayout.setRightSwipeEnabled(true);
        }
        return view;
    }

    private class MemberViewHolder{
        ImageView avatarView;
        TextView nickView,emailView,statusView;
        SwipeLayout swipeLayout;
        TextView deleteView;

        MemberViewHolder(View view){
            avatarView = (ImageView) view.findViewById(R.id.iv_family_member_icon);
            nickView = (TextView) view.findViewById(R.id.tv_family_member_nick);
            emailView = (TextView) view.findViewById(R.id.tv_family_member_email);
            statusView = (TextView) view.findViewById(R.id.tv_family_member_status);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_invitation);
            // Registers the bottom_wrapper_right panel as what a drag from the right edge
            // uncovers. The delete button is looked up inside that panel.
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.bottom_wrapper_right));
            deleteView = (TextView) swipeLayout.findViewById(R.id.tv_swipe_delete);
        }
    }

    public void setMembers(List<MemberBean> members, String userId){
        currentUserId = userId;
        // The caller's list object is kept as is, and the removal and insertion below change it in
        // place.
        this.members = members;
        Iterator<MemberBean> it = members.iterator();
        // Starts as an empty bean, so if no member matches, a blank row is still inserted at index
        // 0. If several match, all are removed and only the last one is put back. For example, [A,
        // B, C] with B's id becomes [B, A, C].
        MemberBean creator = new MemberBean();
        while(it.hasNext()){
            MemberBean member = it.next();
            if(userId.equals(member.getUserId())){
                it.remove();
                creator = member;
            }
        }
        //put the admin first;
        members.add(0, creator);
        notifyDataSetChanged();
    }

    public void setOnMemberActionListener(OnMemberActionListener actionListener){
        this.actionListener = actionListener;
    }

    public interface OnMemberActionListener{
        void onAction(MemberBean member, int position);
    }

    // returns true, leaving the list unchanged, when the member is the logged-in user but not the admin
    public boolean removeMember(int position){
        // The position must be a valid index in the current list.
        MemberBean member = members.get(position);
        // The admin row, whose id equals `currentUserId`, skips this check and is always removed.
        // Other rows are compared with the logged-in user's id read from the "sp_userinfo" cache.
        if(!currentUserId.equals(member.getUserId())){
            SpCache cache = new SpCache(context, "sp_userinfo");
            UserInfoResult userInfoResult = (UserInfoResult) cache.get("sp_value_userinfo");
            if(userInfoResult.getUid().equals(member.getUserId())){
                return true;
            }
        }
        // The admin row, or any member other than the logged-in user, is removed and the list
        // redrawn. False tells the caller the removal happened.
        members.remove(position);
        notifyDataSetChanged();
        return false;
    }
}
