/*
 * Collects the Wi-Fi name and password that the device should join and posts them on the event bus
 * as a SendWifiEvent. The host pushes scanned access points in through setWifiList, which can
 * prefill the name. The arrow icon opens WifiChooseListActivity with that list and request code 6,
 * and onActivityResult copies the picked network back into the name field. Every text or focus
 * change reruns updateNextButtonState, so Next is enabled only while both fields hold text. Views
 * are looked up and wired only when the host is SetUpCameraActivity.
 */
package com.briririo.smarthome.business.adddevice.addmaster;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.base.wiget.CustomEditext;
import com.briririo.smarthome.business.adddevice.adddoor.SetupDoorActivity;
import com.briririo.smarthome.business.devicesetting.wifinetwork.APInfo;
import com.briririo.smarthome.framework.event.SendWifiEvent;
import com.briririo.smarthome.framework.util.SoftKeyboardHelper;
import com.olympia.babyruf.R;
import com.vise.utils.assist.StringUtil;
import com.vise.xsnow.event.BusManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GatewayStep2Frag extends BaseFragment {

	private TextView          signalTipsText;
	private CustomEditext     wifiNameEdit;
	private CustomEditext     passwordEdit;
	private Button            nextButton;
	private ImageView         wifiNextIcon;

	private List<APInfo>      wifiList     = new ArrayList<>();
	private APInfo            currentAp;

	public static GatewayStep2Frag newInstance() {
		return new GatewayStep2Frag();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		// Door setup uses its own layout; every other host gets the gateway layout.
		if (getActivity() instanceof SetupDoorActivity) {
			return R.layout.fragment_door_step2;
		} else {
			return R.layout.fragment_gateway_step2;
		}
	}

	@Override
	protected void bindViews(View view) {
		// Outside SetUpCameraActivity none of these views are bound and the fields stay null,
		// while the public methods below dereference wifiNameEdit and wifiNextIcon.
		if (getActivity() instanceof SetUpCameraActivity) {
			wifiNameEdit = (CustomEditext) findView(R.id.et_wifi);
			passwordEdit = (CustomEditext) findView(R.id.et_pwd);
			nextButton = (Button) findView(R.id.btn_next);
			wifiNextIcon = (ImageView) findView(R.id.iv_wifi_next);
			signalTipsText = (TextView) findView(R.id.tv_signal_week_tips);
			// The cast requires the arrow image to be an AnimationDrawable; setWifiList later
			// replaces it with the choose-wifi selector.
			AnimationDrawable animationDrawable = (AnimationDrawable) wifiNextIcon.getDrawable();
			animationDrawable.start();
			SoftKeyboardHelper.attach(getContext(), wifiNameEdit);
		}
	}

	@Override
	protected void initViews() {
		if (getActivity() instanceof SetUpCameraActivity) {
			setClickListener(nextButton);
			setClickListener(wifiNextIcon);
			wifiNameEdit.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
				@Override
				public void onFocusGained(View view) {
					updateNextButtonState();

				}

				@Override
				public void onFocusLost(View view) {
					updateNextButtonState();
				}
			});

			wifiNameEdit.setTextWatcher(new CustomEditext.TextChangeWatcher() {
				@Override
				public void afterTextChanged(Editable s, View view) {
					updateNextButtonState();

				}
			});
			passwordEdit.setCustomFocusWatcher(new CustomEditext.FocusWatcher() {
				@Override
				public void onFocusGained(View view) {
					updateNextButtonState();

				}

				@Override
				public void onFocusLost(View view) {
					updateNextButtonState();
				}
			});
			passwordEdit.setTextWatcher(new CustomEditext.TextChangeWatcher() {
				@Override
				public void afterTextChanged(Editable s, View view) {
					updateNextButtonState();

				}
			});
		}
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onViewClick(View v) {
		switch (v.getId()) {
			case R.id.btn_next: {
				// Both values are trimmed before sending, so leading or trailing spaces in a
				// password are dropped.
				String ssid = wifiNameEdit.getText().toString().trim();
				String password = passwordEdit.getText().toString().trim();
				SendWifiEvent sendWifiEvent = new SendWifiEvent();
				sendWifiEvent.setWifi(ssid);
				sendWifiEvent.setPassword(password);
				BusManager.getBus().post(sendWifiEvent);
			}
			break;
			case R.id.iv_wifi_next: {
				Intent intent = new Intent(getActivity(), WifiChooseListActivity.class);
				Bundle bundle = new Bundle();
				// The list is passed as Serializable, and WifiChooseListActivity casts it back to
				// an ArrayList, so its runtime type must match that cast.
				bundle.putSerializable("key_wifi_next", (Serializable) wifiList);
				bundle.putParcelable("key_current_ssid", currentAp);
				intent.putExtra("key_bundle", bundle);
				// Request code 6 is matched in onActivityResult; the chooser also replies with
				// result code 6.
				startActivityForResult(intent, 6);
			}
			break;
		}
	}

	private void updateNextButtonState() {
		String ssid = wifiNameEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		// Example: the name "Home" with the password "   " trims to an empty password, so Next
		// stays disabled.
		if (StringUtil.isEmpty(ssid) || StringUtil.isEmpty(password)) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
	}

	public void fillWifiName(APInfo linkedWifi) {
		// A null network clears the name field rather than leaving a previous name in place.
		if (linkedWifi == null) {
			wifiNameEdit.setText("");
			return;
		}
		wifiNameEdit.setText(linkedWifi.getSsid());
	}

	public void setWifiList(List<APInfo> wifiList, APInfo currentAp) {
		// Keeps the caller's list reference itself, so later changes the caller makes to that list
		// show up in the chooser.
		this.wifiList = wifiList;
		this.currentAp = currentAp;
		String wifi = wifiNameEdit.getText().toString().trim();
		// Prefills only an empty name field, so a name the user already typed or picked is not
		// overwritten.
		if (StringUtil.isEmpty(wifi)) {
			if (currentAp != null) {
				wifiNameEdit.setText(currentAp.getSsid());
				updateSignalTips(currentAp);
			}
		}
		wifiNextIcon.setImageDrawable(getResources().getDrawable(R.drawable.selector_choose_wifi));
	}

	public void updateSignalTips(APInfo ap) {
		if (ap == null) return;
		if (signalTipsText == null) return;
		// Taking the absolute value makes a negative and a positive reading compare alike: -75 and
		// 75 both give 75, which is above 70 and shows the weak-signal tip, while -60 hides it.
		int signalRssi = Math.abs(ap.getSignal());
		if (signalRssi > 70) {
			signalTipsText.setVisibility(View.VISIBLE);
		} else {
			signalTipsText.setVisibility(View.GONE);
		}
	}

	/**
	 * 接收回调信息
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Handled for request code 6 whatever the result code is; a missing bundle or network
			// leaves the field unchanged.
			case 6:
				if (data != null) {
					Bundle bundle = data.getBundleExtra("key_bundle");
					if (bundle != null) {
						APInfo mApInfo = (APInfo) bundle.get("key_current_ssid");
						if (mApInfo != null) {
							wifiNameEdit.setText(mApInfo.getSsid());
							updateSignalTips(mApInfo);
						}
					}
				}

				break;
		}
	}
}
