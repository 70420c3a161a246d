/*
 * Lists a family's members so the user can pick who receives a push-notification action for a
 * scene skill, then hands that choice to SetPushNotificationActivity. initData reads the family
 * id, product, skill and any existing action from the intent, starts loadMembers, and binds
 * MemberAdapter. The adapter begins empty and is filled by showMembers once the server answers
 * with code "0". Each row shows a check icon for the currently selected user and a message icon
 * for members that already have a push action for this product and skill in
 * SceneInfomationActivity.staticActions. A RESULT_OK coming back from the next screen is passed on
 * and closes this screen too.
 */
package com.briririo.smarthome.business.skill.action.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.bean.MemberBean;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.common.GsonUtil;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.mode.CacheMode;

import java.util.ArrayList;
import java.util.List;

public class ChoosePushUserActivity extends BaseActivity {

    private Toolbar toolbar;
    private TextView titleView;

    private ListView listView;

    protected String familyId;// 家庭id
    protected SkillProd skillProd;
    protected Skill skill;

    /**
     * Tag shared by loadMembers and onDestroy, so an earlier or still-pending member-list request
     * can be cancelled by tag.
     */
    private final String requestTag = "reqtag_user_list";

    /**
     * Existing push action being edited, or null when a new one is created; it is forwarded
     * unchanged to the next screen.
     */
    private ActionInfo actionInfo;
    /**
     * User id whose row shows the check icon; while it is null no row matches.
     */
    private String selectedUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_pushuser);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        toolbar.setTitle("");
        titleView.setText(getString(R.string.skillExecuteNotificationTitle));
        setToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);// 启用返回键
        getSupportActionBar().setHomeButtonEnabled(true);// 使返回键可用
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {

            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // listView is looked up here rather than in initViews, and initData later attaches the
        // adapter to it and writes to titleView, so this method must have run before initData.
        listView = findView(R.id.lv_push_user);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View v) {

    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        familyId = intent.getStringExtra("intent_familyid");
        skillProd = (SkillProd) intent.getSerializableExtra("intent_skill_prod");
        // The product name, when present, replaces the generic title set in initToolbar.
        if (skillProd != null) {
            titleView.setText(skillProd.getProdName());
        }
        skill = (Skill) intent.getSerializableExtra("intent_skill");
        // Fetches the member list asynchronously; rows appear only after showMembers receives a
        // non-empty result.
        loadMembers(familyId);

        actionInfo = (ActionInfo) intent.getSerializableExtra("intent_action");
        // When editing, the action's skill field holds PushData as JSON and its uid preselects a
        // row; for example, skill JSON carrying uid "u1" makes the row whose userId is "u1" show
        // the check icon.
        if (actionInfo != null) {
            String skillJson = actionInfo.getAction().getSkill();
            PushData pushData = GsonUtil.gson().fromJson(skillJson, PushData.class);
            if (pushData != null) {
                selectedUid = pushData.getUid();
            }
        }

        // The adapter starts with an empty list, so getCount is 0 and no rows are drawn until
        // updateMembers supplies data.
        adapter = new MemberAdapter(context, new ArrayList<MemberBean>());
        adapter.setOnMemberSelectListener(new MemberSelectListener() {
            @Override
            public void onMemberSelected(MemberBean member) {
                // The choice is recorded and the list redrawn before leaving, so the check icon
                // has already moved if the user returns without saving.
                selectedUid = member.getUserId();
                adapter.notifyDataSetChanged();
                openSetPushActivity(member);
            }


        });
        listView.setAdapter(adapter);
    }

    MemberAdapter adapter;

    /**
     * Callback that MemberAdapter row clicks use to report the tapped member to the activity.
     */
    interface MemberSelectListener {
        void onMemberSelected(MemberBean member);
    }

    /**
     * Passes the whole context plus the chosen user id. Request code 1001 is set, but
     * onActivityResult reacts to any code that comes back with RESULT_OK.
     */
    private void openSetPushActivity(MemberBean member) {
        Intent intent = new Intent(this, SetPushNotificationActivity.class);

        intent.putExtra("intent_skill_prod", skillProd);
        intent.putExtra("intent_familyid", familyId);
        intent.putExtra("intent_skill", skill);
        intent.putExtra("intent_uid", member.getUserId());
        intent.putExtra("intent_action", actionInfo);

        startActivityForResult(intent, 1001);
    }

    /**
     * Adapter over the member list; updateMembers replaces the list reference rather than editing
     * the list.
     */
    class MemberAdapter extends BaseAdapter {
        MemberSelectListener listener;
        Context context;
        List<MemberBean> members;

        public MemberAdapter(Context context, List<MemberBean> members) {
            this.context = context;
            this.members = members;
        }

        public void updateMembers(List<MemberBean> members) {
            this.members = members;
            notifyDataSetChanged();
        }

        public void setOnMemberSelectListener(MemberSelectListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            return members.size();
        }

        @Override
        public Object getItem(int position) {
            return members.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            ViewHolder holder;
            final MemberBean member = members.get(position);
            if (convertView == null) {
                // Row views are inflated only when no recycled view is offered; the ViewHolder is
                // kept in the view's tag so recycled rows skip the findViewById lookups.
                convertView = LayoutInflater.from(ChoosePushUserActivity.this.context).inflate(R.layout.item_push_user, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The listener is set on every bind because a recycled row must report the member it
            // shows now, not the one it was created for.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMemberSelected(member);
                    }
                }
            });
            holder.accountView.setText(member.getAccount());
            holder.nameView.setText(member.getNickname());

            // Reset to hidden first, since a recycled row may still be visible from a previous
            // member.
            holder.messageIcon.setVisibility(View.GONE);
            // An action marks this row only if its product model code and skill identifier both
            // match this screen's, and its PushData uid equals the member's user id.
            for (ActionInfo actionInfo : SceneInfomationActivity.staticActions) {

                if ((actionInfo.getProduct().getModelCode().equals(skillProd.getModelCode())) && (actionInfo.getSkill().getIdentifier().equals(skill.getIdentifier()))) {
                    String skillJson = actionInfo.getAction().getSkill();
                    PushData pushData = GsonUtil.gson().fromJson(skillJson, PushData.class);

                    if (pushData != null) {
                        if (member.getUserId().equals(pushData.getUid())) {
                            holder.messageIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }

            }

            // equals with a null selectedUid is false, so no row is checked until a choice exists.
            if (member.getUserId().equals(selectedUid)) {
                holder.chooseIcon.setVisibility(View.VISIBLE);
            } else {
                holder.chooseIcon.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Holds the row's child views so they are looked up once per inflated row.
         */
        class ViewHolder {

            RelativeLayout itemLayout;//整个条目
            ImageView iconView;//图标
            ImageView messageIcon;//消息图标
            TextView nameView;//用户昵称
            TextView accountView;//用户账号
            ImageView chooseIcon;//选中图标

            public ViewHolder(View convertView) {
                itemLayout = (RelativeLayout) convertView.findViewById(R.id.rl_user);
                iconView = (ImageView) convertView.findViewById(R.id.iv_user_icon);
                messageIcon = (ImageView) convertView.findViewById(R.id.iv_user_message);
                nameView = (TextView) convertView.findViewById(R.id.tv_user_name);
                accountView = (TextView) convertView.findViewById(R.id.tv_user_account);
                chooseIcon = (ImageView) convertView.findViewById(R.id.iv_user_choose);

            }
        }
    }

    public void loadMembers(String familyId) {
        showLoading2();
        // Drops any earlier list request with the same tag before the new one starts.
        ViseHttp.cancelTag(requestTag);
        // The token comes from the in-memory cache; CacheMode.ONLY_REMOTE fetches the list from
        // the network rather than from cached data.
        ViseHttp.GET("/api/family/getFamilyMemberList")
                .tag(requestTag)
                .addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .cacheMode(CacheMode.ONLY_REMOTE)
                .request(new ACallback<BaseResult<List<MemberBean>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<MemberBean>> baseResult) {
                        hideLoading2();
                        // Any code other than "0" is treated as an error and dropped silently
                        // after the loading indicator is hidden.
                        if (!"0".equals(baseResult.getCode())) {//出错
                            return;
                        }
                        List<MemberBean> members = baseResult.getData();
                        showMembers(members);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        // Network failures are only logged; the list stays as it was.
                        AppLogger.log(errMsg);
                    }
                });
    }

    private void showMembers(List<MemberBean> members) {
        // Null or empty results are ignored, so the rows already on screen stay.
        if (members == null || members.size() == 0) {
            return;
        }

        adapter.updateMembers(members);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any member-list request still pending under the tag when the screen goes away.
        ViseHttp.cancelTag(requestTag);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the notification screen is passed to this screen's caller and closes
        // the picker as well, so both screens exit after a save; any other result leaves the
        // picker open.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
