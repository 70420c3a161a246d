package com.briririo.smarthome.framework.event;

import com.vise.xsnow.event.IEvent;

/**
 * Asks the feedback page to send what was typed.
 */
public class FeedBackSendEvent implements IEvent {
}
