/*
 * Binds each FamilyBean to an item_other_family row showing its name and picture, plus an invite
 * panel with refuse and accept buttons when its state is 0. Taps on the picture and on the invite
 * buttons go to listeners the activity sets; the adapter makes no network calls. The constructor
 * and updateList keep the given list object without copying it, so updateItemState and callers of
 * getItems change that same list.
 */
package com.briririo.smarthome.business.family.familylist;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.sceneedit.scenemode.RoundedCornerTransform;
import com.briririo.smarthome.framework.network.AppConfig;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.cache.SpCache;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class FamilyListAdapter extends RecyclerView.Adapter {

    private Activity activity;
    private List<FamilyBean> familyList = new ArrayList<>();
    private LayoutInflater inflater;
    private OnFamilyClickListener clickListener;
    private OnInviteResponseListener inviteListener;
    private RequestOptions glideOptions;

    private SpCache spCache;

    public FamilyListAdapter(Activity activity, List<FamilyBean> families, LayoutInflater inflater) {
        this.activity = activity;
        // Held by reference, as in updateList.
        this.familyList = families;
        this.inflater = inflater;

        glideOptions = RequestOptions
                .bitmapTransform(new RoundedCornerTransform((int) activity.getResources().getDimension(R.dimen.bg_radius_15)))
                .placeholder(R.mipmap.ic_scene_mode_security)
                .error(R.mipmap.ic_scene_mode_security)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        spCache = new SpCache(activity);
    }

    /**
     * notifyDataSetChanged rebinds every row.
     */
    public void updateList(List<FamilyBean> families) {
        this.familyList = families;
        notifyDataSetChanged();
    }

    interface OnFamilyClickListener {
        void onFamilyClick(FamilyBean family);
    }

    public void setOnFamilyClickListener(OnFamilyClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * accept is 0 for refuse and 1 for accept; position is the row index captured when the row was
     * bound.
     */
    interface OnInviteResponseListener {
        void onInviteResponse(String familyId, int accept, int position);
    }

    public void setOnInviteResponseListener(OnInviteResponseListener listener) {
        this.inviteListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        return createHolder(viewGroup, type);
    }

    public FamilyViewHolder createHolder(ViewGroup viewGroup, int type) {
        return new FamilyViewHolder(inflater.inflate(R.layout.item_other_family, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder u, int i) {
        bindHolder((FamilyViewHolder) u, i);
    }

    /**
     * Listeners are set on every bind because holders are recycled. Pending rows get both buttons
     * wired; accepted rows only hide the panel, and with it the buttons.
     */
    public void bindHolder(FamilyViewHolder holder, final int position) {
        // 获取对应的java bean
        final FamilyBean bean = familyList.get(position);
        holder.familyNameView.setText(bean.getFamilyName());
        holder.familyBgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    clickListener.onFamilyClick(bean);
                }
            }
        });

        if(bean.getState() == 0) {
            // 状态0，显示确认信息
            holder.confirmLayout.setVisibility(View.VISIBLE);
            holder.inviteTextView.setText(activity.getString(R.string.familyListInviteTips,
                    bean.getInviter()));
            // 拒绝按钮绑定事件
            holder.refuseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(inviteListener != null) {
                        // Reads familyList when clicked, using the position captured at bind time.
                        inviteListener.onInviteResponse(familyList.get(position).getFamilyId(), 0, position);
                    }
                }
            });
            // 接收按钮绑定事件
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inviteListener.onInviteResponse(familyList.get(position).getFamilyId(), 1, position);
                }
            });
        } else {
            holder.confirmLayout.setVisibility(View.GONE);
        }

        // Same URL building as the activity's header: the saved or default host, then
        // api/file/download?filePath= and the picture path; a malformed URL is logged and the row
        // keeps its earlier image.
        String imageUrl = familyList.get(position).getFamilyPicture();
        if(!StringUtil.isEmpty(imageUrl)) {
            String hostKey = "sp_server_host";
            String host = spCache.get(hostKey,
                    "https://" + AppConfig.defaultServerHost + "/" +
                            AppConfig.defaultServerPath + "/");

            URL url = null;
            try {
                url = new URL(host + "api/file/download?filePath=" + imageUrl);
                Glide.with(activity).load(url).apply(glideOptions).into(holder.familyBgView);
            } catch (Exception e) {
                AppLogger.logError(e.getMessage());
            }

        } else {
            Glide.with(activity)
                    .load(R.mipmap.ic_scene_mode_security)
                    .apply(glideOptions).into(holder.familyBgView);
        }
    }

    @Override
    public int getItemCount() {
        return familyList.size();
    }

    class FamilyViewHolder extends RecyclerView.ViewHolder {
        ImageView familyBgView;
        TextView familyNameView;
        LinearLayout confirmLayout;
        TextView inviteTextView;
        Button refuseButton;
        Button acceptButton;
        public FamilyViewHolder(View itemView) {
            super(itemView);
            familyBgView = (ImageView) itemView.findViewById(R.id.iv_family_bg);
            familyNameView = (TextView) itemView.findViewById(R.id.tv_family_name);
            confirmLayout = (LinearLayout) itemView.findViewById(R.id.ll_confirm);
            inviteTextView = (TextView) itemView.findViewById(R.id.tv_invite);
            refuseButton = (Button) itemView.findViewById(R.id.bt_refused);
            acceptButton = (Button) itemView.findViewById(R.id.bt_accept);
        }
    }

    /**
     * State 0 removes the row, which shifts later positions down by one; [A, B, C] with (1, 0)
     * becomes [A, C]. Any other state sets the row's state to 1, whatever value was passed.
     */
    public void updateItemState(int position, int state) {
        if(state == 0) {
            familyList.remove(position);
        } else {
            FamilyBean family = familyList.get(position);
            family.setState(1);
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy; the activity reads rows from it by position.
     */
    public List<FamilyBean> getItems() { return familyList; }
}
