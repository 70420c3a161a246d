/*
 * RecyclerView adapter that shows each TerminalInfo's manufacturer in a swipeable row. Tapping the
 * row's delete view passes that terminal's pid to the OnDeleteListener. The list is held by
 * reference, so the owner can change it and call notifyDataSetChanged to update the rows.
 */
package com.briririo.smarthome.business.workbench.tvterminal;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.swipeview.SwipeLayout;
import com.briririo.smarthome.model.TerminalInfo;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.List;

public class TerminalAdapter extends RecyclerView.Adapter<TerminalAdapter.TerminalViewHolder> {
    private Context context;
    private List<TerminalInfo> terminals;
    /**
     * Must be set before any delete tap, because the click handler calls it without a null check.
     */
    private OnDeleteListener listener;

    public TerminalAdapter(Context context, List<TerminalInfo> terminals) {
        this.context = context;
        this.terminals = terminals;
        ViseLog.e(terminals);
    }

    public void setDeleteListener(OnDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public TerminalViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View contactsView = LayoutInflater.from(context).inflate(R.layout.item_tv_device, viewGroup, false);
        TerminalViewHolder holder = new TerminalViewHolder(contactsView);
        return holder;
    }

    /**
     * The click handler reads terminals.get(position) at tap time, using the position captured
     * when the row was bound. It therefore relies on rows being rebound after the list changes, as
     * notifyDataSetChanged does. Otherwise a stale position could name the wrong terminal or run
     * past the end of the list.
     */
    @Override public void onBindViewHolder(final TerminalViewHolder viewHolder, final int position) {
        viewHolder.nameView.setText(terminals.get(position).getManufacturer());
        View deleteView = viewHolder.swipeLayout.findViewById(R.id.tv_swipe_delete);
        deleteView.setOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                listener.onDeleteRequested(terminals.get(position).getPid());
            }
        });
        // Reset the row's swipe state
        viewHolder.swipeLayout.close();
    }

    @Override
    public int getItemCount() {
        return terminals.size();
    }

    public interface OnDeleteListener {
        /**
         * Receives the terminal's pid, taken from TerminalInfo.getPid, despite the parameter's
         * name.
         */
        void onDeleteRequested(String devicePid);
    }

    class TerminalViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        TextView nameView;
        boolean swiped = false;

        public TerminalViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_tvname);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.sl_terminal);
        }
    }
}
