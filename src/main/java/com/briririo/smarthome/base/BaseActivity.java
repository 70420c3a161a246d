/*
 * Base screen for all activities: onCreate registers the activity with AppManager and, if
 * isEventBusEnabled returns true, with the event bus, and onDestroy undoes both, disposes
 * collected Disposables, cancels the timeout timer and closes any showing loading dialog. The
 * setContentView overrides run the subclass hooks initToolbar, initViews and initData in that
 * order, so a subclass must call setContentView to get them. Between onResume and onPause a
 * connectivity stream feeds a listener set through setNetworkListener. Two independent loading
 * dialogs are kept, the styled one with a 15000 timeout, and fragments are switched by class-name
 * tag.
 */
package com.briririo.smarthome.base;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.base.wiget.progressloading.KProgressHUD;
import com.briririo.smarthome.business.launch.SplashActivity;
import com.briririo.smarthome.framework.util.ActivityRouter;
import com.briririo.smarthome.framework.util.CountdownTimer;
import com.vise.log.ViseLog;
import com.vise.xsnow.event.BusManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * <br/>Description: baseActivity
 */

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Holds this activity, assigned in onCreate; it is null if read before onCreate runs.
     */
    protected Context context;
    /**
     * Shared by showLoading2, showCancelableLoading and showLoadingWithMessage; each call replaces
     * it, so it refers to the latest plain dialog.
     */
    private KProgressHUD loadingDialog;
    /**
     * Used only by showLoadingWithStyle, hideStyledLoading and the timeout timer, so it is shown
     * and hidden independently of loadingDialog.
     */
    private KProgressHUD styledLoadingDialog;

    /**
     * Kept out of the disposables composite because it lives only from onResume to onPause; each
     * resume stores a new subscription here.
     */
    private Disposable networkSubscription;
    private NetworkListener networkListener;
    /**
     * True only between onResume and onPause; onNetworkChanged checks it so events arriving while
     * paused are dropped.
     */
    protected boolean resumed;
    /**
     * Simple class names of fragments added by switchFragment, one entry per add.
     */
    private List<String> fragmentTags = new ArrayList<>();
    /**
     * Everything added through addDisposable2 or its aliases is disposed at once in onDestroy.
     */
    protected CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Read only in onResume, so a listener set after onResume has already run gets no events until
     * the next resume.
     */
    private boolean networkListening = false;

    /**
     * One timer for all showLoadingWithStyle calls; each call cancels the previous countdown
     * before starting a new one.
     */
    private CountdownTimer timeoutTimer = new CountdownTimer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any other setup, with this activity and SplashActivity as arguments.
        ActivityRouter.restartOnLanguageChange(this, SplashActivity.class);
        context = this;
        // Unregistered in onDestroy under the same check, so isEventBusEnabled must return the
        // same value for the whole lifetime or register and unregister fall out of step.
        if (isEventBusEnabled()) {
            BusManager.getBus().register(this);
        }
        AppManager.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;

        // Example: setNetworkListener called from initData inside onCreate sets the flag before
        // the first onResume, so the stream starts here.
        if (!networkListening) return;
        // Work is subscribed on the io scheduler and observed on the main thread, so the listener
        // always runs on the UI thread.
        networkSubscription = ReactiveNetwork
                .observeNetworkConnectivity(getApplicationContext())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Connectivity>() {
                    @Override
                    public void accept(Connectivity wifiConnectionInfo) throws Exception {
                        ViseLog.i(wifiConnectionInfo.toString());
                        NetworkInfo.State state = wifiConnectionInfo.state();

                        // The quote stripping and the null for an empty extraInfo apply only to
                        // this log line.
                        ViseLog.i(
                                String.format("state: %s, typeName: %s, SSID : %s",
                                        state,
                                        wifiConnectionInfo.typeName(),
                                        TextUtils.isEmpty(wifiConnectionInfo.extraInfo()) ? null : wifiConnectionInfo.extraInfo().replace("\"", "")));

                        // The raw Connectivity goes on, with its extraInfo (Wi-Fi SSID) quoted.
                        onNetworkChanged(state, wifiConnectionInfo);
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;

        // disposeAll skips a null subscription, which is the case when no listener was set before
        // the last resume.
        disposeAll(networkSubscription);
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // The hooks run after the layout is attached, so findView works inside them; initToolbar
        // comes first, so views it binds are ready for initViews and initData.
        super.setContentView(layoutResID);
        initToolbar();
        initViews();
        initData();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        initToolbar();
        initViews();
        initData();
    }

    protected void addDisposable2(@NonNull Disposable disposable) {
        disposables.add(disposable);
    }

    @CallSuper
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isEventBusEnabled()) {
            BusManager.getBus().unregister(this);
        }
        // A disposed CompositeDisposable disposes any Disposable added later at once, so work
        // added after destruction does not run on.
        disposables.dispose();
        // Cancelling here keeps a pending timeout from touching the styled dialog after the
        // activity is gone.
        timeoutTimer.cancelTimer();
        // Only dialogs still showing are dismissed, so no dialog window stays open past the
        // activity.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (styledLoadingDialog != null && styledLoadingDialog.isShowing()) {
            styledLoadingDialog.dismiss();
        }
        AppManager.getInstance().removeActivity(this);
    }


    protected abstract void initToolbar();

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void onViewClick(View view);

    /**
     * Default keeps the activity off the event bus; a subclass overrides this to return true.
     */
    protected boolean isEventBusEnabled() {
        return false;
    }

    protected <E extends View> E findView(int resId) {
        return super.findViewById(resId);
    }

    /**
     * Clicks go through a ThrottledClickListener built with 1000, and only its onThrottledClick
     * reaches onViewClick, with the registered view as argument.
     */
    protected <E extends View> void setDebounceClick(E view) {
        view.setOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                onViewClick(view);
            }
        });
    }

    /**
     * Unthrottled variant: every click reaches onViewClick.
     */
    protected <E extends View> void setClickListener(E view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onViewClick(view);
            }
        });
    }

    protected void showLoading2() {

        // The dialog still showing is dismissed first, so only one plain dialog is on screen and
        // the field never loses track of a visible one.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Cancellable, animation speed 2, background dimmed by 0.5.
        loadingDialog = KProgressHUD.create(this).setStyle(KProgressHUD.Style.BRIRIRIO_LOADING).setCancellable(true)
                .setAnimationSpeed(2).setDimAmount(0.5f);
        loadingDialog.show();
    }

    protected void showCancelableLoading(boolean isCancelable) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.BRIRIRIO_LOADING)
                .setCancellable(isCancelable)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        loadingDialog.show();
    }

    protected void showLoadingWithMessage(boolean isCancelable, String msg) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        loadingDialog = KProgressHUD.create(this).setStyle(KProgressHUD.Style.BRIRIRIO_LOADING)
                .setLabel(msg)
                .setAnimationSpeed(2)
                .setCancellable(isCancelable)
                .setDimAmount(0.5f)
                .show();
        loadingDialog.show();
    }


    /**
     * Replaces any showing styled dialog and arms a timeout that closes it even if
     * hideStyledLoading is never called.
     */
    protected void showLoadingWithStyle(boolean isCancelable, KProgressHUD.Style style) {
        if (styledLoadingDialog != null && styledLoadingDialog.isShowing()) {
            styledLoadingDialog.dismiss();
        }

        styledLoadingDialog = KProgressHUD.create(this)
                .setStyle(style)
                .setAnimationSpeed(2)
                .setCancellable(isCancelable)
                .setDimAmount(0.5f)
                .show();
        styledLoadingDialog.show();
        if (timeoutTimer != null) {
            timeoutTimer.cancelTimer();
        }
        // 15 * 1000 = 15000 is passed to startDelayedTimer; onTick dismisses whatever
        // styledLoadingDialog refers to at that moment, and the cancel above keeps an older
        // countdown from closing this newer dialog.
        timeoutTimer.startDelayedTimer(15 * 1000, new CountdownTimer.TickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                styledLoadingDialog.dismiss();
            }
        });
    }

    protected void hideStyledLoading() {
        if (styledLoadingDialog != null) {
            // Posting through runOnUiThread lets background code call this; the field is read when
            // the runnable runs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    styledLoadingDialog.dismiss();
                }
            });
        }
    }

    /**
     * Dismisses the plain dialog via the UI thread, so it works from any thread; nothing happens
     * if no plain dialog was ever created.
     */
    protected void hideLoading2() {
        if (loadingDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                }
            });
        }
    }


    /**
     * Example: the first call with a HomeFragment adds it under tag "HomeFragment"; a later call
     * with a new HomeFragment finds the tag, ignores the new instance and shows the existing one.
     */
    public void switchFragment(int replaceId, Fragment fragment) {
        Fragment frag = getSupportFragmentManager().findFragmentByTag(fragment.getClass().getSimpleName());

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every fragment is hidden first, including the target, which show() below makes visible
        // again in the same transaction.
        hideAllFragments(transaction);

        if (frag == null) {
            ViseLog.e("frag is null : " + fragment.toString());
            transaction.add(replaceId, fragment, fragment.getClass().getSimpleName());
            fragmentTags.add(fragment.getClass().getSimpleName());
        } else {
            ViseLog.e("frag not null");
            transaction.show(frag);
        }

        transaction.commit();
    }

    private void hideAllFragments(FragmentTransaction trans) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            trans.hide(fragment);
        }
    }

    /**
     * Null entries and already disposed ones are skipped, so callers may pass subscriptions that
     * never started.
     */
    private void disposeAll(Disposable... disposables) {
        for (Disposable disposable : disposables) {
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
        }
    }

    private void onNetworkChanged(NetworkInfo.State state,
                                  Connectivity wifiConnectionInfo) {
        // Events are forwarded only while resumed and while a listener is set.
        if (resumed && networkListener != null) {
            networkListener.onNetworkChanged(state, wifiConnectionInfo);
        }
    }

    protected void setNetworkListener(NetworkListener networkListener) {
        // Null stops subscribing from the next resume; a running stream lasts until onPause, but
        // the null listener blocks forwarding at once.
        if (networkListener == null) {
            this.networkListening = false;
        } else {
            this.networkListening = true;
        }
        this.networkListener = networkListener;
    }

    /*
     * The names the screens call for the helpers above.
     */
    protected <E extends View> void setOnClick(E view) { setClickListener(view); }
    protected <E extends View> void registerClick(E view) { setClickListener(view); }
    protected <E extends View> void registerClickView(E view) { setClickListener(view); }
    protected <E extends View> void registerClickViews(E view) { setClickListener(view); }
    protected <E extends View> void setOnClickListeners(E view) { setClickListener(view); }
    protected <E extends View> void setClickViews(E view) { setClickListener(view); }
    protected <E extends View> void addClickListener(E view) { setClickListener(view); }
    /**
     * These aliases drive the plain loadingDialog, never the styled one.
     */
    protected void showLoading() { showLoading2(); }
    protected void showLoadingDialog() { showLoading2(); }
    protected void dismissLoading() { hideLoading2(); }
    protected void dismissLoadingDialog() { hideLoading2(); }
    protected void setToolbar(Toolbar toolbar) { setSupportActionBar(toolbar); }
    protected void setupToolbar(Toolbar toolbar) { setSupportActionBar(toolbar); }
    /**
     * Public, so code outside subclasses can tie a Disposable to this activity's onDestroy.
     */
    public void addDisposable(Disposable disposable) { addDisposable2(disposable); }
    public void addSubscription(Disposable disposable) { addDisposable2(disposable); }

    public interface NetworkListener {
        void onNetworkChanged(NetworkInfo.State state, Connectivity wifiConnectionInfo);
    }
}
