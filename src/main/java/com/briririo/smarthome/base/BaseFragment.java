/*
 * Base fragment that inflates getLayoutId in onCreateView, keeps the view as rootView, then in
 * onViewCreated calls bindViews, initViews and initData in that order. onAttach fills context,
 * resources and inflater from the host activity; visible follows the resume/pause span; event-bus
 * registration in onCreate and onDestroy follows the eventBusEnabled flag. Views passed to
 * setClickListener share this fragment as their listener, so every click reaches onViewClick, and
 * one lazily built loading HUD is shown and hidden through showLoading3 and hideLoading3.
 */
package com.briririo.smarthome.base;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.briririo.smarthome.base.wiget.progressloading.KProgressHUD;
import com.vise.xsnow.event.BusManager;

public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    /**
     * The host activity, set in onAttach; null before attach.
     */
    protected Context context;
    protected LayoutInflater inflater;
    protected Resources resources;
    protected View rootView; // 父类创建 该fragment根view
    /**
     * Starts true before the first onResume; false from onPause until the next onResume.
     */
    protected boolean visible = true; //fragment是否可见

    /**
     * Built on the first showLoading3 call and reused afterwards.
     */
    private KProgressHUD loadingHud;

    /**
     * Only takes effect if setEventBusEnabled is called before onCreate. onDestroy reads the same
     * flag to unregister.
     */
    private boolean eventBusEnabled = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Resources and inflater come from the same context, so all three are ready from onAttach
        // onward.
        this.context = activity;
        resources = context.getResources();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (eventBusEnabled) {
            BusManager.getBus().register(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        visible = true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // bindViews gets the created view before initViews and initData run, so both can use the
        // bound fields.
        bindViews(view);
        initViews();
        initData();
    }

    @Override
    public void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    public void onDestroy() {
        // The HUD is dismissed before destruction so it is not left on screen.
        hideLoading3();
        super.onDestroy();

        if (eventBusEnabled) {
            BusManager.getBus().unregister(this);
        }
    }

    /**
     * 布局id
     */
    protected abstract int getLayoutId();

    protected abstract void bindViews(View view);

    /**
     * 控件初始化
     */
    protected abstract void initViews();

    protected abstract void initData();


    @Override
    public void onClick(View view) {
        onViewClick(view);
    }

    /**
     * view的点击事件
     */
    protected abstract void onViewClick(View view);

    /**
     * 查找view
     */
    protected <E extends View> E findView(int viewId) {

        // Before onCreateView there is no root view to search, so callers get null.
        if (rootView == null) {
            return null;
        }

        // Unchecked cast: asking for the wrong view type fails with ClassCastException where the
        // result is used.
        return (E) rootView.findViewById(viewId);
    }

    /**
     * 为view设置点击事件
     */
    protected <E extends View> void setClickListener(E view) {
        view.setOnClickListener(this);
    }

    /**
     * Returns this for chaining; has effect only if called before onCreate.
     */
    public BaseFragment setEventBusEnabled(boolean v) {
        eventBusEnabled = v;
        return this;
    }

    protected void showLoading3() {
        if (loadingHud == null) {
            // Uses getActivity, so the fragment must be attached; the HUD cannot be cancelled by
            // the user.
            loadingHud = KProgressHUD.create(getActivity()).setStyle(KProgressHUD.Style.BRIRIRIO_LOADING).setCancellable(false)
                    .setAnimationSpeed(2).setDimAmount(0.5f);
        }
        loadingHud.show();
    }

    protected void hideLoading3() {
        // Does nothing if showLoading3 was never called.
        if (loadingHud != null) {
            loadingHud.dismiss();
        }
    }

    /*
     * The names the screens call for the helpers above.
     */
    protected <E extends View> void setOnClick(E view) { setClickListener(view); }
    protected void showLoadingDialog() { showLoading3(); }
    protected void hideLoadingDialog() { hideLoading3(); }
}
