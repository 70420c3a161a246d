/*
 * Adapts a list of device-share invitations into swipeable rows for a ListView, reusing each row
 * through a ViewHolder stored in its tag. Swiping a row reveals a delete button that posts an
 * InvitationDeleteEvent carrying the bound invitation's pid on the event bus and closes the swipe.
 * The adapter does not drop the row itself; that happens only when removeInvitation is called with
 * the same pid. setInvitations must be called before the ListView queries the adapter, because
 * getCount reads the list directly.
 */
package com.briririo.smarthome.business.devicesetting.invitation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.swipeview.SwipeLayout;
import com.briririo.smarthome.framework.event.InvitationDeleteEvent;
import com.briririo.smarthome.framework.network.response.InvitationResult;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.xsnow.event.BusManager;

import java.util.List;

public class InvitationAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference as passed to setInvitations, so removeInvitation removes entries from the
     * caller's list as well.
     */
    private List<InvitationResult> invitations;

    public InvitationAdapter(Context context) {
        this.context = context;
    }

    public void setInvitations(List<InvitationResult> invitations) {
        this.invitations = invitations;
    }

    @Override
    public int getCount() {
        // Requires setInvitations to have been called first; with no list set this dereferences
        // null.
        return invitations.size();
    }

    @Override
    public Object getItem(int position) {
        return getInvitation(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so after removeInvitation every row below the removed one
        // gets a new id.
        return position;
    }

    public InvitationResult getInvitation(int position) {
        return invitations.get(position);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final InvitationResult invitation = invitations.get(position);
        final ViewHolder holder;
        if (convertView == null) {
            // Runs only for a freshly inflated row, so the swipe drag edge and the delete listener
            // are attached once per row view and reused for every invitation later bound to it.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_invitation_list, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
            //set right view drag open mode
            holder.swipeLayout.addDrag(SwipeLayout.DragEdge.Right, holder.swipeLayout.findViewById(R.id.bottom_wrapper_right));
            // The listener is throttled to 1000L, and it reads holder.invitation at click time
            // rather than capturing this call's invitation.
            holder.swipeLayout.findViewById(R.id.tv_swipe_delete).setOnClickListener(new ThrottledClickListener(1000L) {
                @Override
                public void onThrottledClick(View v) {
                    InvitationDeleteEvent event = new InvitationDeleteEvent();
                    // Only the pid travels in the event; whoever handles it must call
                    // removeInvitation for the row to disappear.
                    event.setInvationId(holder.invitation.getPid());
                    BusManager.getBus().post(event);
                    holder.swipeLayout.close();
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // the row may be recycled, so the delete action reads the currently bound invitation
        holder.invitation = invitation;

        //display content
        String email = invitation.getInviteeEmail();
        // Only a null email falls back to the mobile number; an empty email string is shown as it
        // is.
        if (email == null) {
            email = invitation.getInviteeMobile();
        }
        holder.emailView.setText(email);
        holder.timeView.setText(VersionUtil.formatDate(invitation.getInviteDate()));
        // State 0 shows the invited label, 1 the accepted label and -1 the expired label; any
        // other value also shows the accepted label.
        if (invitation.getState().intValue() == 0) {
            holder.statusView.setText(context.getString(R.string.shareDeviceListInvitedLabel));
        } else if (invitation.getState().intValue() == 1) {
            holder.statusView.setText(context.getString(R.string.shareDeviceListAcceptedLabel));
        } else if (invitation.getState().intValue() == -1) {
            holder.statusView.setText(context.getString(R.string.deviceSettingShareDeviceListExpireLabel));
        } else {
            holder.statusView.setText(context.getString(R.string.shareDeviceListAcceptedLabel));
        }

        return convertView;
    }

    /**
     * Caches the four views looked up once per inflated row, plus the invitation that row
     * currently displays.
     */
    static class ViewHolder {
        TextView emailView;
        TextView timeView;
        TextView statusView;
        SwipeLayout swipeLayout;
        InvitationResult invitation;

        public ViewHolder(View view) {
            emailView = (TextView) view.findViewById(R.id.tv_swipe_email);
            timeView = (TextView) view.findViewById(R.id.tv_swipe_time);
            statusView = (TextView) view.findViewById(R.id.tv_swipe_status);
            swipeLayout = (SwipeLayout) view.findViewById(R.id.sl_invitation);
        }
    }

    /**
     * Linear scan by pid that removes only the first match. For example, with pids [a, b, c],
     * removing "b" deletes index 1 and leaves [a, c]. The list is refreshed even when no pid
     * matched.
     */
    public void removeInvitation(String invitationId) {
        for (int i = 0; i < getCount(); i++) {
            if (getInvitation(i).getPid().equals(invitationId)) {
                invitations.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }
}
