/*
 * Keeps one process-wide countdown of SMS resend seconds. startCountdown sets it to 90 and a
 * one-second tick lowers it to zero, while switching to a different account resets it.
 */
package com.briririo.smarthome.business.login;

import com.briririo.smarthome.framework.util.CountdownTimer;

public class SmsCountdown {
	
	public static int remainingSeconds = 0;//seconds
	private String account;
	public CountdownTimer countdownTimer = new CountdownTimer();
	private SmsCountdown(){};

	public static SmsCountdown getInstance(){
		return SingletonHolder.instance;
	}
	public void setAccount(String account) {
		// A null account throws here; repeating the same account keeps the running countdown.
		if(!account.equals(this.account)) {
			this.account = account;
			remainingSeconds = 0;
			stopTimer();
		}
	}

	private static class SingletonHolder{
		private static final SmsCountdown instance=new SmsCountdown();
	}

	private void stopTimer(){
		if(countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	public synchronized void startCountdown(){
		if (remainingSeconds == 0) {
			stopTimer();
			remainingSeconds = 90;
			countdownTimer.interval(1000L, new CountdownTimer.TickListener(){
				@Override
				public void onTick(long millisUntilFinished) {
					remainingSeconds--;
					if(remainingSeconds == 0){
						countdownTimer.cancel();
					}
				}
			});
		}
	}
}
