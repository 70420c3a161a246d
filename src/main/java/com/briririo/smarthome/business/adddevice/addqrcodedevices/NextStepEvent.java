/*
 * Field-less bus event that step two's next button posts.
 */
package com.briririo.smarthome.business.adddevice.addqrcodedevices;

import com.vise.xsnow.event.IEvent;

public class NextStepEvent implements IEvent {
    public NextStepEvent() {
    }
}
