/*
 * Carries one ConditionInfo as an IEvent, so a scene condition can be passed as an event object;
 * the field stays null until setCondition runs.
 */
package com.briririo.smarthome.business.family.sceneedit.condition;

import com.briririo.smarthome.business.skill.bean.ConditionInfo;
import com.vise.xsnow.event.IEvent;

public class ConditionEvent implements IEvent {

    private ConditionInfo condition;

    public ConditionInfo getCondition () {
        return condition;
    }
    
    public void setCondition (ConditionInfo conditionInfo) {
        this.condition = conditionInfo;
    }
}
