/*
 * Pairs one Condition with the SkillProd and Skill that describe it, in a serializable holder.
 * Each part is set and read on its own and stays null until set, so readers must check before
 * using it.
 */
package com.briririo.smarthome.business.skill.bean;

import java.io.Serializable;

/**
 * A condition with the product and the skill it uses.
 */
public class ConditionInfo implements Serializable {

    private Condition condition;
    private SkillProd product;
    private Skill skill;

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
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
