/*
 * Pairs one Action with the SkillProd and Skill that describe it, in a serializable holder. The
 * three parts are set and read independently, and each stays null until its setter is called.
 */
package com.briririo.smarthome.business.skill.bean;

import java.io.Serializable;

/**
 * An action with the product and the skill it uses.
 */
public class ActionInfo implements Serializable {

    private Action action;
    private SkillProd product;
    private Skill skill;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public SkillProd getProduct() {
        return product;
    }

    public void setProduct(SkillProd product) {
        this.product = product;
    }

    public Skill getSkill() {
        return skill;
    }

    public void setSkill(Skill skill) {
        this.skill = skill;
    }
}
