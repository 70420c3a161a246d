/*
 * Builds one ViewPager page per family on the home screen. Each page shows the family name and
 * either an "add scene" prompt or a grid of its scenes. Taps on the prompt report the family's id
 * through FamilySelectListener. Scene taps and switches go to the SceneActionListener handed to
 * each page's grid adapter. Every page is rebuilt whenever the data changes.
 */
package com.briririo.smarthome.business.workbench.main;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.smarthome.base.wiget.CustomListItem;
import com.briririo.smarthome.base.wiget.FixGridView;
import com.briririo.smarthome.business.family.bean.HomeFamilyDataBean;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.olympia.babyruf.R;

import java.util.List;

/**
 * 首页的家庭选择列表
 */
public class HomeFamilyPagerAdapter extends PagerAdapter {
    private Context context;
    private List<HomeFamilyDataBean> families;
    private SceneListAdapter.SceneActionListener sceneActionListener;
    private FamilySelectListener familyListener;

    public HomeFamilyPagerAdapter(Context context, List<HomeFamilyDataBean> families) {
        this.context = context;
        this.families = families;
    }

    @Override
    public int getCount() {
        // The families list must not be null here, because there is no null check.
        return families.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager destroy and re-create every page on
        // notifyDataSetChanged, so setFamilies refreshes names and scene grids for all pages.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without attaching, so that it can be added to the container once, after it is
        // filled in.
        View view = LayoutInflater.from(context).inflate(R.layout.item_homepage_family, container, false);

        CustomListItem customListItem = view.findViewById(R.id.cli_family);
        customListItem.setItemPadding((int)context.getResources().getDimension(R.dimen.panding_8),
                (int)context.getResources().getDimension(R.dimen.panding_6),
                (int)context.getResources().getDimension(R.dimen.panding_8),
                (int)context.getResources().getDimension(R.dimen.panding_6));
        List<Scene> scenes = families.get(position).getSceneList();
        customListItem.setLeftText(families.get(position).getFamily().getFamilyName());
        RelativeLayout noSceneLayout = view.findViewById(R.id.rl_family_no_scene);
        ImageView addSceneImage = view.findViewById(R.id.iv_add_scene);
        TextView addSceneText = view.findViewById(R.id.tv_add_scene);
        // The image and the text share one listener. It reads familyListener at click time, so a
        // listener set after the page was built still receives the family id.
        View.OnClickListener addSceneListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (familyListener != null) {
                    familyListener.onFamilySelected(families.get(position).getFamily().getFamilyId());
                }
            }
        };
        addSceneImage.setOnClickListener(addSceneListener);
        addSceneText.setOnClickListener(addSceneListener);

        FixGridView gridView = view.findViewById(R.id.lv_family_all_scene);
        //如果场景列表为空，展示“添加场景”按钮; 如果不为空，展示场景列表
        if (scenes == null || scenes.size() == 0) {
            noSceneLayout.setVisibility(View.VISIBLE);
        } else {
            gridView.setVisibility(View.VISIBLE);
            // Each page gets its own grid adapter, and it takes sceneActionListener as it is at
            // this moment. setSceneActionListener must therefore run before pages are built, or be
            // followed by a data change, to reach existing grids.
            SceneListAdapter adapter = new SceneListAdapter(context, scenes);
            adapter.setActionListener(sceneActionListener);
            gridView.setAdapter(adapter);
        }

        container.addView(view);
        // The returned view is the page key, which isViewFromObject matches by identity and
        // destroyItem removes.
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setFamilies(List<HomeFamilyDataBean> families) {
        this.families = families;
        this.notifyDataSetChanged();
    }

    public List<HomeFamilyDataBean> getFamilies() {
        return families;
    }

    public void setFamilyListener(FamilySelectListener familyListener) {
        this.familyListener = familyListener;
    }

    public void setSceneActionListener(SceneListAdapter.SceneActionListener sceneActionListener) {
        this.sceneActionListener = sceneActionListener;
    }

    interface FamilySelectListener {
        /**
         * Receives the id of the family whose add-scene prompt was tapped.
         */
        void onFamilySelected(String familyId);
    }
}
