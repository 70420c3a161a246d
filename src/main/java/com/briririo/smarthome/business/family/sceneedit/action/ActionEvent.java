/*
 * Wraps one ActionInfo in an IEvent so a scene action can travel as an event object; action stays
 * null until setAction runs.
 */
package com.briririo.smarthome.business.family.sceneedit.action;

import com.briririo.smarthome.business.skill.bean.ActionInfo;
import com.vise.xsnow.event.IEvent;

public class ActionEvent implements IEvent {

    private ActionInfo action;

    public ActionInfo getAction () {
        return action;
    }

    public void setAction (ActionInfo action) {
        this.action = action;
    }
}
