/*
 * Fetches the user's cloud snapshots, groups them by year and month, and shows one list section
 * per month. requestAlbums posts to the snapshot endpoint, and toAlbumObservable turns the wrapped
 * response into a list or an error. On success handleAlbums files each item into albumsByMonth.
 * buildAlbumList then sorts each month, wraps it as a GalleryCloudBean, sorts the months and
 * passes them to the adapter. The adapter is built on the same albumList instance that later gets
 * filled.
 */
package com.briririo.smarthome.business.workbench.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.briririo.smarthome.base.BaseFragment;
import com.briririo.smarthome.business.workbench.gallery.adapter.CloudMonthGalleryAdapter;
import com.briririo.smarthome.business.workbench.gallery.bean.CloudAlbumBean;
import com.briririo.smarthome.business.workbench.gallery.bean.GalleryCloudBean;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.briririo.smarthome.framework.util.TimeUtil;
import com.google.gson.reflect.TypeToken;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;
import com.vise.xsnow.http.subscriber.ApiCallbackSubscriber;

import io.reactivex.functions.Function;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFragment extends BaseFragment {

	private ListView listView;
	private List<GalleryCloudBean> albumList;
	private CloudMonthGalleryAdapter adapter;
	/**
	 * Maps each month key to that month's items; it is kept across calls, so results from another
	 * response would be merged with earlier ones.
	 */
	Map<String, List<CloudAlbumBean>> albumsByMonth = new HashMap<>();

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_album_cloud;
	}
	@Override
	public void onAttach(Activity context) {

		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void bindViews(View view) {
		listView = findView(R.id.lv_cloud_gallery);
	}

	@Override
	protected void initViews() {

	}

	@Override
	protected void initData() {
		// albumList is created before the request starts and is the same list the adapter is built
		// on.
		albumList = new ArrayList<>();
		requestAlbums();
		adapter = new CloudMonthGalleryAdapter(context, albumList, true);
		listView.setAdapter(adapter);
	}

	/**
	 * Sends the cached token and the time-zone offset in minutes, computed as hours times 60; an
	 * offset of 8 hours gives 480.
	 */
	private void requestAlbums() {
		//先清理旧的请求
		final String REQ_CLOUD_ALBUM = "req_cloud_album";
		// Cancelling by tag first means a repeat call drops the earlier request instead of running
		// two at once.
		ViseHttp.cancelTag(REQ_CLOUD_ALBUM);

		//发起请求
		ViseHttp.POST("/api/ipcdata/getSnapshots")
				.tag(REQ_CLOUD_ALBUM)
				.addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
				.addForm("timeZoneOffsetMinutes", TimeUtil.getTimeZoneOffsetHours() * 60)
				.request(new TypeToken<BaseResult<ArrayList<CloudAlbumBean>>>() {
				}.getType())
				.flatMap(new Function<Object, Observable<ArrayList<CloudAlbumBean>>>() {
					@Override
					public Observable<ArrayList<CloudAlbumBean>> apply(Object data) throws Exception {
						// The raw result is typed Object because the request is built from a
						// runtime Type; the cast happens in toAlbumObservable.
						return toAlbumObservable(data);
					}
				})
				.subscribe(new ApiCallbackSubscriber<>(new ACallback<ArrayList<CloudAlbumBean>>() {
					@Override
					public void onSuccess(ArrayList<CloudAlbumBean> data) {
						handleAlbums(data);
					}

					@Override
					public void onFail(int errCode, String errMsg) {
						// Failures are only logged, so the list stays empty and the user sees no
						// message.
						ViseLog.e("getSnapshots error " + errCode + ": " + errMsg);
					}
				}));
	}

	public Observable<ArrayList<CloudAlbumBean>> toAlbumObservable(Object data) {
		BaseResult<ArrayList<CloudAlbumBean>> result = (BaseResult<ArrayList<CloudAlbumBean>>) data;
		// Any code other than "0" becomes an error, which reaches onFail with the server message.
		if (!"0".equals(result.getCode())) {
			return Observable.error(new Throwable(result.getMsg()));
		}
		// A null data field counts as success with no items, so handleAlbums always gets a list.
		if (result.getData() == null) {
			return Observable.just(new ArrayList<CloudAlbumBean>());
		}
		return Observable.just(result.getData());
	}

	private void handleAlbums(ArrayList<CloudAlbumBean> data) {
		//按日期分组
		for (CloudAlbumBean slImage : data) {
			//加到每月的分组中
			addToMonth(slImage);
		}

		//组织albumList
		buildAlbumList();
	}

	private void addToMonth(CloudAlbumBean slImage) {
		// The first seven characters form the key, so a date like yyyy-MM-dd gives yyyy-MM; a
		// shorter date string throws.
		String key = slImage.getDt().substring(0, 7);

		if (!albumsByMonth.containsKey(key)) {
			albumsByMonth.put(key, new ArrayList<CloudAlbumBean>());
		}

		albumsByMonth.get(key).add(slImage);
	}

	private void buildAlbumList() {
		for (String key : albumsByMonth.keySet()) {
			GalleryCloudBean albumGroupBean = new GalleryCloudBean();
			albumGroupBean.setDate(key);
			List<CloudAlbumBean> cab = albumsByMonth.get(key);
			// Each month's items are sorted in place with CloudAlbumBean's own ordering before the
			// group is built.
			Collections.sort(cab);
			ViseLog.e(cab);
			albumGroupBean.setList(albumsByMonth.get(key));
			albumList.add(albumGroupBean);
		}
		// Months come out of the HashMap in no set order, so the groups are sorted with
		// GalleryCloudBean's ordering.
		Collections.sort(albumList);
		adapter.setGroups(albumList);
	}

	@Override
	protected void onViewClick(View v) {

	}
}
