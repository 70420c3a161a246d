/*
 * Serves as the base screen for choosing one skill of a product from a list. initData reads the
 * family id, product, current skill and skill list from the intent, sets the product name as the
 * title, and binds a SkillAdapter to the list view. Subclasses supply onSkillSelected.
 */
package com.briririo.smarthome.business.skill.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.skill.bean.Skill;
import com.briririo.smarthome.business.skill.bean.SkillProd;
import com.olympia.babyruf.R;

import java.util.ArrayList;

public abstract class SkillListBaseActivity extends BaseActivity {
    protected Toolbar toolbar;
    protected TextView titleView;
    protected TextView saveView;
    protected ListView listView;

    protected String familyId;
    protected SkillProd skillProd;
    protected Skill currentSkill;
    protected ArrayList<Skill> skills;

    protected SkillAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_skilllist);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleView = findView(R.id.tv_toolbar_title);
        saveView = findView(R.id.tv_toolbar_right_content);
        toolbar.setTitle("");
        saveView.setText(getString(R.string.addFamilyNameSaveLabel));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });

        // The list view is looked up here together with the toolbar views, so that initData can
        // attach the adapter to it.
        listView = findView(R.id.lv_skill_list);
    }

    @Override
    protected void initViews() {
        // Routes taps on the save text to onViewClick.
        registerClickViews(saveView);
    }

    @Override
    protected void initData() {

        Intent intent = getIntent();
        familyId = intent.getStringExtra("intent_familyid");
        skillProd = (SkillProd) intent.getSerializableExtra("intent_skill_prod");
        // Uses titleView, so initToolbar must already have run; the product extra must be present
        // or this throws.
        titleView.setText(skillProd.getProdName());

        currentSkill = (Skill) intent.getSerializableExtra("intent_now_skill");
        // The cast is unchecked; a missing list becomes an empty one so that the adapter's
        // getCount never sees null.
        skills = (ArrayList<Skill>) intent.getSerializableExtra("intent_skill_list");
        if (skills == null) skills = new ArrayList<>();
        // The adapter keeps this same list instance, so any later change to skills needs
        // notifyDataSetChanged or setSkills before it is redrawn.
        adapter = new SkillAdapter(context, skills, currentSkill);
        listView.setAdapter(adapter);
    }

    /**
     * Subclasses decide what happens once a skill is picked.
     */
    protected abstract void onSkillSelected(Skill skill);

}
