/*
 * Shows a list of cloud snapshots passed in by intent, grouped into sections by a key cut from
 * each item's date string. initData reads the "cloudlist" extra and builds an adapter on an empty
 * list. groupByMonth then fills groupedAlbums, turns each group into a GalleryCloudBean, sorts the
 * beans and hands them to the adapter. The toolbar's right text and bottom bar follow
 * GalleryActivity's shared select-mode flag as it stands when the toolbar is set up.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.workbench.gallery.adapter.CloudMonthGalleryAdapter;
import com.briririo.smarthome.business.workbench.gallery.bean.CloudAlbumBean;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryCloudBean;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudByMonthActivity extends BaseActivity{

	private Toolbar toolbar;
	private TextView titleView;
	private TextView rightView;
	private ListView listView;
	private FrameLayout bottomBar;
	private ImageView shareIcon;
	private ImageView deleteIcon;

	private ArrayList<CloudAlbumBean> cloudList;
	private ArrayList<GalleryCloudBean> albumList;
	CloudMonthGalleryAdapter adapter;

	/**
	 * Maps each key to the items sharing it; it lives as long as the activity, so a second
	 * groupByMonth call would add the same items again.
	 */
	Map<String, List<CloudAlbumBean>> groupedAlbums = new HashMap<String, List<CloudAlbumBean>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_month_gallery);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void initToolbar() {
		toolbar = findView(R.id.tb_common_toolbar);
		titleView = findView(R.id.tv_toolbar_title);
		rightView = findView(R.id.tv_toolbar_right_content);
		listView = findView(R.id.lv_gallery);
		bottomBar = (FrameLayout) findView(R.id.fl_bottom_bar);
		shareIcon = (ImageView) findView(R.id.iv_share);
		deleteIcon = (ImageView) findView(R.id.iv_delete);

		// This text is overwritten below by the select-mode branch, and the view stays hidden
		// either way.
		rightView.setText(R.string.gallerySelectLabel);
		rightView.setVisibility(View.GONE);

		toolbar.setTitle("");
		titleView.setText(getString(R.string.galleryTitle));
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
		// The static flag is read once here; later changes to it do not update this screen.
		if (GalleryActivity.isSelectMode) {
			rightView.setText(R.string.galleryCancel);
			bottomBar.setVisibility(View.VISIBLE);
		} else {
			rightView.setText(R.string.gallerySelectLabel);
			bottomBar.setVisibility(View.GONE);
		}
	}

	@Override
	protected void initViews() {
		setDebounceClick(rightView);
		setDebounceClick(shareIcon);
		setDebounceClick(deleteIcon);
	}

	@Override
	protected void initData() {
		// The "cloudlist" extra must be present, since groupByMonth iterates it without a null
		// check.
		cloudList = (ArrayList<CloudAlbumBean>) getIntent().getSerializableExtra("cloudlist");
		albumList = new ArrayList<>();
		adapter = new CloudMonthGalleryAdapter(this, albumList,false);
		listView.setAdapter(adapter);
		groupByMonth();
	}

	@Override
	protected void onViewClick(View v) {
		v.getId();
	}

	private void groupByMonth() {
		for (CloudAlbumBean albumBean : cloudList) {
			// The key is everything after the fifth character; for a value shaped like yyyy-MM-dd
			// this leaves MM-dd.
			String key = albumBean.getDt().substring(5);

			if (!groupedAlbums.containsKey(key)) {

				groupedAlbums.put(key, new ArrayList<CloudAlbumBean>());
			}

			groupedAlbums.get(key).add(albumBean);
		}

		// HashMap keys come out in no set order, so the list is sorted afterwards using
		// GalleryCloudBean's own ordering.
		for (String key : groupedAlbums.keySet()) {

			GalleryCloudBean albumGroupBean = new GalleryCloudBean();
			albumGroupBean.setDate(key);
			albumGroupBean.setList(groupedAlbums.get(key));
			albumList.add(albumGroupBean);
		}

		Collections.sort(albumList);
		ViseLog.e(groupedAlbums);
		// The adapter was built around albumList in initData; setGroups passes it the filled list.
		adapter.setGroups(albumList);

	}
}
