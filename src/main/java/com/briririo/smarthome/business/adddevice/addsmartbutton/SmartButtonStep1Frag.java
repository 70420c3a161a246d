/*
 * Step 1 page of the smart button setup: it starts the search icon's frame animation and, through
 * onResume, has the host activity put the gateway into listen mode.
 */
package com.briririo.smarthome.business.adddevice.addsmartbutton;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.olympia.babyruf.R;

public class SmartButtonStep1Frag extends BaseFragment {
    private TextView searchIcon;

    /**
     * Takes no arguments; the host creates a new instance each time it shows step 1.
     */
    public static SmartButtonStep1Frag newInstance() {
        return new SmartButtonStep1Frag();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_door_step1;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void bindViews(View parentView) {
        // The icon's background must be an AnimationDrawable, since initData casts it before
        // starting it.
        searchIcon = (TextView) parentView.findViewById(R.id.tv_search_device);
    }

    @Override
    protected void initData() {
        ((AnimationDrawable) searchIcon.getBackground()).start();
    }

    /**
     * Sends the gateway listen command every time onResume() runs, after super.onResume(). The host must be
     * SetupSmartButtonActivity or the cast throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((SetupSmartButtonActivity) getActivity()).startListening();
    }

    @Override
    protected void onViewClick(View v) {

    }
}
