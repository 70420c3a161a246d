package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * Asks the QR-code setup to start again.
 */
public class RetryEvent implements IEvent {
}
