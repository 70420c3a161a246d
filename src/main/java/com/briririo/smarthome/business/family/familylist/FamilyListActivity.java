/*
 * Shows the user's families: each resume loads them through the presenter, and when more than one
 * comes back with at least one accepted, the first (the default) goes into a header card while the
 * rest, pending invitations included, fill a RecyclerView. The presenter's callbacks
 * renderFamilies, updateItemState and setDefaultFamily keep two lists in step. familyList keeps
 * every returned family with the default at index 0, while the adapter's list leaves out the
 * default whenever the header is shown. initViews and initData use views looked up in initToolbar,
 * so they depend on it running first.
 */
package com.briririo.smarthome.business.family.familylist;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.OkDialog;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.bean.FamilyBean;
import com.briririo.smarthome.business.family.familyedit.FamilyEditActivity;
import com.briririo.smarthome.business.family.familyedit.FamilyNameEditDialog;
import com.briririo.smarthome.business.family.sceneedit.BottomSelectDialog;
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

public class FamilyListActivity extends BaseActivity
        implements FamilyListContract.FamilyListView {

    /**
     * Created and attached in initData; onResume calls it, so initData must have run before the
     * first resume.
     */
    private FamilyListPresenterImpl presenter;
    private FamilyListAdapter adapter;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ImageView toolbarIcon;

    private RecyclerView familyRecyclerView;
    private FrameLayout familyContainer;
    private TextView familyNameView;
    private ImageView familyBgView;
    private TextView myFamilyLabel;

    private BottomSelectDialog switchDialog;

    // 家庭邀请状态：0 待确认，1 已接受
    private final int pendingState = 0;
    private final int acceptedState = 1;
    /**
     * Copy of the last list given to renderFamilies, default included at index 0; invite answers
     * then edit it, and families are looked up in it by id, because adapter positions skip the
     * header default.
     */
    private List<FamilyBean> familyList = new ArrayList<>();
    /**
     * First family of the last non-empty load, or the family the server last accepted as default;
     * openEditDefaultFamily reads it, so it is null until one of those has happened.
     */
    private FamilyBean defaultFamily;

    private RequestOptions glideOptions;
    private SpCache spCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_family);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        toolbarTitle = (TextView) findView(R.id.tv_toolbar_title);
        toolbarIcon = (ImageView) findView(R.id.iv_toolbar_icon);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        toolbarTitle.setText(getString(R.string.mainMenuFamilyLabel));

        familyRecyclerView = (RecyclerView) findView(R.id.cv_family_list);
        familyContainer = (FrameLayout) findView(R.id.family_container);
        familyNameView = (TextView) findView(R.id.tv_family_name);
        familyBgView = (ImageView) findView(R.id.iv_family_bg);
        myFamilyLabel = (TextView) findView(R.id.tv_myfamily_label);
    }

    @Override
    protected void initViews() {
        // Clicks on these two views are handled by id in onViewClick.
        setDebounceClick(toolbarIcon);
        setDebounceClick(familyBgView);
    }

    @Override
    protected void initData() {
        toolbarIcon.setImageDrawable(getResources().getDrawable(R.mipmap.icon_add));
        toolbarIcon.setVisibility(View.VISIBLE);

        presenter = new FamilyListPresenterImpl(this);
        presenter.attachView(this);

        // Starts empty; renderFamilies hands it the real list once the first load returns.
        adapter = new FamilyListAdapter(
                this,
                new ArrayList<>(),
                getLayoutInflater()
        );
        adapter.setOnFamilyClickListener(new FamilyListAdapter.OnFamilyClickListener() {
            @Override
            public void onFamilyClick(FamilyBean family) {
                // 状态不为0，才允许点击item进行切换
                if(family.getState() == 0) { return; }

                // With one family there is nothing to switch to, and defaultFamily is that same
                // family, so its edit page opens directly.
                if(familyList.size() == 1) {
                    openEditDefaultFamily();
                } else {
                    showSwitchDialog(family);
                }
            }
        });
        adapter.setOnInviteResponseListener(new FamilyListAdapter.OnInviteResponseListener() {

            @Override
            public void onInviteResponse(String familyId, int accept, int position) {
                // On a success code the presenter calls updateItemState with the same position,
                // and with accept (0 refuse, 1 accept) as the state.
                presenter.respondInvite(familyId, accept, position);
            }
        });
        familyRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        familyRecyclerView.setAdapter(adapter);

        // 加载背景图片
        glideOptions = RequestOptions
                .bitmapTransform(new RoundedCornerTransform((int) context.getResources().getDimension(R.dimen.bg_radius_15)))
                .placeholder(R.mipmap.ic_scene_mode_security)
                .error(R.mipmap.ic_scene_mode_security)
                .diskCacheStrategy(DiskCacheStrategy.ALL);

        // Read in bindDefaultFamily for a saved server host.
        spCache = new SpCache(context);
    }

    private void showSwitchDialog(FamilyBean family) {
        switchDialog = new BottomSelectDialog(context,
                getString(R.string.familyListSwitchPopSwitchLabel),
                getString(R.string.familyListSwitchPopDetailLabel),
                getString(R.string.familyListSwitchPopCancelLabel));
        // Not cancelable, so back presses and outside taps leave it open; the third option is the
        // way to close it without acting.
        switchDialog.setCancelable(false);
        switchDialog.setListener(new BottomSelectDialog.OptionClickListener() {
            @Override
            public void onZeroItemClick() {
            }

            @Override
            public void onFirstItemClick() {
                // The result comes back through the view's setDefaultFamily, which moves this
                // family into the header.
                presenter.setDefaultFamily(family);
            }

            @Override
            public void onSecondItemClick() {
                Intent intent = new Intent(FamilyListActivity.this, FamilyEditActivity.class);
                intent.putExtra("family_nick", family.getFamilyName());
                intent.putExtra("family_id", family.getFamilyId());
                startActivity(intent);
            }

            @Override
            public void onThirdItemClick() {
                switchDialog.cancel();
            }
        });
        switchDialog.show();
    }

    @Override
    protected void onViewClick(View view) {
        switch (view.getId()) {
            // Adding a family: an empty name does nothing, and a successful create comes back
            // through openEditAfterCreate.
            case R.id.iv_toolbar_icon:
                // 点击新增按钮
                FamilyNameEditDialog dialog = new FamilyNameEditDialog(
                        this,
                        getString(R.string.mainFamilyAddFamilyTips),
                        getString(R.string.mainFamilyAddFamilyTipsCancel),
                        getString(R.string.mainFamilyAddFamilyTipsOk)
                );
                dialog.setListener(new FamilyNameEditDialog.EditDialogListener() {
                    @Override
                    public void onConfirm(String editContent) {
                        if(!StringUtil.isEmpty(editContent)) {
                            presenter.createFamily(editContent);
                        }
                    }

                    @Override
                    public void onCancel() { } // 取消不用处理
                });
                dialog.show();
                break;
            case R.id.iv_family_bg:
                openEditDefaultFamily();
                break;
            default:
                break;
        }
    }

    /**
     * defaultFamily must already be set by a non-empty load or a successful setDefaultFamily.
     */
    private void openEditDefaultFamily() {
        Intent intent = new Intent(FamilyListActivity.this, FamilyEditActivity.class);
        intent.putExtra("family_nick", defaultFamily.getFamilyName());
        intent.putExtra("family_id", defaultFamily.getFamilyId());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume shows changes made on the edit page when the user returns.
        presenter.loadFamilies();
    }

    @Override
    public void showLoading() {
        showLoading2();
    }

    @Override
    public void hideLoading() {
        hideLoading2();
    }

    @Override
    public void renderFamilies(List<FamilyBean> families) {
        // familyList is filled before the default is removed below, so it keeps the default at
        // index 0.
        familyList.clear();
        familyList.addAll(families);
        if(families.size() > 0) {
            defaultFamily = families.get(0);
            // Example: [A accepted, B pending] is not all pending and has two entries, so A goes
            // to the header and B stays in the list; [A pending, B pending] hides the header and
            // lists both.
            if(allPending(families)) {
                // 都是待确认状态，显示非默认家逻辑
                familyContainer.setVisibility(View.GONE);
                myFamilyLabel.setVisibility(View.VISIBLE);
            } else {
                // 返回数据中有确认家
                if(families.size() == 1) {
                    // 返回的数据中只有一个家，且是已确认
                    if(defaultFamily.getCurrentFlag() == 0) {
                        // 是否托底
                        presenter.setDefaultFamily(defaultFamily);
                    }
                    // A single accepted family gets no header and no label; it is shown as the
                    // only list row.
                    familyContainer.setVisibility(View.GONE);
                    myFamilyLabel.setVisibility(View.GONE);
                    adapter.updateList(families);
                    // Returns early so the shared updateList below is not run a second time.
                    return;
                }
                // 返回的多个家信息
                familyContainer.setVisibility(View.VISIBLE);
                myFamilyLabel.setVisibility(View.VISIBLE);

                // 检查是否要托底
                if(defaultFamily.getCurrentFlag() == 0) {
                    presenter.setDefaultFamily(defaultFamily);
                }
                bindDefaultFamily(defaultFamily);
                // 首位的家是默认家，放置在default视图上，后面的取值都用此列表的其他数据
                families.remove(0);
            }

            adapter.updateList(families);
        } else {
            // familyList stays empty and defaultFamily keeps whatever it held before.
            familyContainer.setVisibility(View.GONE);
            adapter.updateList(new ArrayList<>());
        }
    }

    /**
     * Returns true for an empty list, since no item breaks the rule; each caller here checks the
     * size first.
     */
    private boolean allPending(List<FamilyBean> families) {
        boolean allPending = true;
        for (FamilyBean family : families) {
            if(family.getState() != pendingState) {
                allPending = false;
            }
        }
        return allPending;
    }

    private void bindDefaultFamily(FamilyBean family) {
        familyNameView.setText(family.getFamilyName());

        String imageUrl = family.getFamilyPicture();
        // 家背景图更新
        if(!StringUtil.isEmpty(imageUrl)) {
            String hostKey = "sp_server_host";
            String host = spCache.get(hostKey,
                    "https://" + AppConfig.defaultServerHost + "/" +
                            AppConfig.defaultServerPath + "/");

            URL url = null;
            try {
                url = new URL(host + "api/file/download?filePath=" + imageUrl);
                Glide.with(context).load(url).apply(glideOptions).into(familyBgView);
            } catch (Exception e) {
                AppLogger.logError(e.getMessage());
            }

        } else {
            Glide.with(context)
                    .load(R.mipmap.ic_scene_mode_security)
                    .apply(glideOptions).into(familyBgView);
        }
    }

    @Override
    public void openEditAfterCreate(String msg, String familyName, String familyId) {
        Intent intent = new Intent(FamilyListActivity.this, FamilyEditActivity.class);
        intent.putExtra("family_nick", familyName);
        intent.putExtra("family_id", familyId);
        startActivity(intent);
    }

    @Override
    public void showMessage(String msg) {
        new OkDialog(context, msg, getString(R.string.commonOkBtnLabel)).show();
    }

    @Override
    public void updateItemState(int position, int state) {
        // position indexes the adapter's list, which lacks the header default when one is shown,
        // so the row is read from the adapter and familyList is matched by id.
        FamilyBean adapterFamily = (FamilyBean) adapter.getItems().get(position);

        // Accepting while every cached family is pending means there was no accepted family, so
        // this one becomes the default. Example: familyList [X pending], accept X: header shown, X
        // marked accepted, label hidden as size is 1, row removed, default requested. The header's
        // name and image are filled only when the presenter's setDefaultFamily succeeds.
        if(familyList.size() > 0 && allPending(familyList) && state == acceptedState) {
            // 托底
            familyContainer.setVisibility(View.VISIBLE);

            // 更新缓存列表状态
            FamilyBean itemFamily = findFamilyById(adapterFamily.getFamilyId());
            if(itemFamily != null) {
                itemFamily.setState(acceptedState);
            }

            if (familyList.size() == 1) {
                // 托底之后，非默认家列表下线
                myFamilyLabel.setVisibility(View.GONE);
            }
            // pendingState makes the adapter remove the row, as this family moves to the header.
            adapter.updateItemState(position, pendingState);
            presenter.setDefaultFamily(adapterFamily); // 托底设置默认家
            return;
        }

        if(state == pendingState) {
            // 拒绝后，缓存列表中删除相应项目
            familyList.remove(adapterFamily);
            if (familyList.size() == 0) {
                // 拒绝之后，列表为0，非默认家列表下线
                myFamilyLabel.setVisibility(View.GONE);
            } else if (familyList.size() == 1) {
                // 拒绝之后，只剩一个已确认家，非默认家列表下线
                if (!allPending(familyList)) {
                    myFamilyLabel.setVisibility(View.GONE);
                }
            }
        } else {
            // Accepting while an accepted family already exists: the row stays in the list and is
            // marked accepted in both lists.
            FamilyBean itemFamily = findFamilyById(adapterFamily.getFamilyId());
            if(itemFamily != null) {
                itemFamily.setState(acceptedState);
            }
        }
        adapter.updateItemState(position, state);
    }

    /**
     * Linear scan by id; returns null when none matches, and each caller checks for that.
     */
    private FamilyBean findFamilyById(String familyId) {
        for (FamilyBean item : familyList) {
            if(familyId.equals(item.getFamilyId())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void setDefaultFamily(FamilyBean family) {
        defaultFamily = family;
        bindDefaultFamily(family);

        // 删除可设置默认的家列表项
        if (familyList.size() > 1) {
            List<FamilyBean> newList = new ArrayList<>();
            newList.addAll(familyList);
            newList.remove(family);
            adapter.updateList(newList);
        }
    }
}
