/*
 * Shows a two-column grid of template scenes for one family, fetched from the server, and opens
 * the scene editor for the template the user taps. initData uses views that initToolbar binds, so
 * that hook has to run first. The template request carries a tag, so a new request or onDestroy
 * cancels the one in flight. A tap on the guide row opens a web page, and a RESULT_OK coming back
 * from the editor closes this screen as well.
 */
package com.briririo.smarthome.business.family.sceneedit.scenemode;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririo.common.log.AppLogger;
import com.briririo.smarthome.MyApplication;
import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.WebViewActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.sceneedit.SceneInfomationActivity;
import com.briririo.smarthome.business.family.sceneedit.bean.Scene;
import com.briririo.smarthome.framework.network.AppConfig;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.cache.SpCache;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.ArrayList;
import java.util.List;

public class SceneModeActivity extends BaseActivity implements SceneModeAdapter.OnSceneClickListener {

    private RecyclerView recyclerView;
    private ImageView backgroundView;
    private Toolbar toolbar;
    private TextView titleView;

    private SceneModeAdapter adapter;
    private List<Scene> sceneList;
    private String familyId;
    private RelativeLayout guideLayout;

    /**
     * Passed to startActivityForResult; onActivityResult reacts to resultCode alone, and its
     * parameter of the same name hides this field.
     */
    private final int requestCode = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_mode);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);
        guideLayout = (RelativeLayout) findView(R.id.rl_guide);
        //设置标题和Menu
        toolbar.setTitle("");
        titleView.setText(getString(R.string.editFamilyAddSceneLabel));
        setSupportActionBar(toolbar);
        //使得 NavigationButton 具有返回功能
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View v) {
                finish();
            }
        });
        backgroundView = (ImageView) findView(R.id.iv_scenemode_bg);
        recyclerView = (RecyclerView) findView(R.id.rv_scene_mode);
    }

    @Override
    protected void initViews() {
        //添加场景攻略点击
        setClickViews(guideLayout);
    }

    @Override
    protected void initData() {
        // getDimension returns pixels as a float and the cast truncates it, e.g. 15.75 becomes a
        // radius of 15.
        RequestOptions myOptions = RequestOptions.bitmapTransform(new RoundedCornerTransform((int) (context.getResources().getDimension(R.dimen.bg_radius_15)))).diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(context).load(R.mipmap.bg_banner_scene_select).apply(myOptions).into( backgroundView);//绑定背景
        // Null when the extra is absent, which takes the no-request branch below.
        familyId = getIntent().getStringExtra("family_id");

        // Four spans with every item taking two gives two cells per row; e.g. 5 templates fill 3
        // rows, the last with one cell.
        GridLayoutManager gridLayoutManager =  new GridLayoutManager(this,4);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return 2;
            }
        });
        sceneList = new ArrayList<>();
        adapter = new SceneModeAdapter(context,sceneList);
        adapter.setOnSceneClickListener(this);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
        if(!TextUtils.isEmpty(familyId)){
            loadSceneTemplates(familyId);
        }else{
            // With no family id no request is made, and the adapter is refreshed with the
            // still-empty list, so the grid shows no cells.
            showScenes(sceneList);
        }
    }

    @Override
    protected void onViewClick(View v) {
        switch (v.getId()){
            case R.id.rl_guide:
                //打开H5页面
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("title",getString(R.string.addSceneGuideTips));
                SpCache cache = new SpCache(this);
                // A stored resource URL wins; otherwise the server host (stored or default) is
                // used with every "frontend" in it replaced by "res". The page path is appended
                // directly, so the base has to end in "/", as the default does.
                String res = cache.get("sp_res_url", "");
                if (TextUtils.isEmpty(res)) {
                    //沒有,取后祖接口地址代替
                    String url = cache.get("sp_server_host", "https://"+ AppConfig.defaultServerHost+"/"+AppConfig.defaultServerPath+"/");
                    res = url.replace("frontend", "res");
                }
                // The time parameter is whole seconds since the epoch (integer division by 1000),
                // so the URL differs from one second to the next.
                intent.putExtra("url",res + "scene_guide/index.html#/"+"?lang=" + MyApplication.getLanguage()+"&time="+System.currentTimeMillis()/1000);
                startActivity(intent);
                break;
        }
    }

    private void loadSceneTemplates(String familyId){
        showLoading2();
        // Dropping any earlier tagged request first means only the latest response reaches
        // showScenes.
        ViseHttp.cancelTag("req_scenemode");
        ViseHttp.GET("/api/family/getTemplateSceneList")
                .tag("req_scenemode")
                .addParam("token", (String)MemoryCache.getInstance().get("mcache_token"))
                .addParam("familyId", familyId)
                .request(new ACallback<BaseResult<List<Scene>>>() {
                    @Override
                    public void onSuccess(BaseResult<List<Scene>> data) {
                        hideLoading2();
                        String errorCode = data.getCode();
                        // Only code "0" replaces the list; any other code is logged and the grid
                        // keeps what it showed, while a network failure empties it.
                        if ("0".equals(errorCode)) {
                            showScenes(data.getData());
                        } else {
                            AppLogger.log(data.getMsg());
                        }
                    }
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading2();
                        AppLogger.log(errMsg);
                        showScenes(new ArrayList<Scene>());
                    }
                });
    }


    /**
     * Hands the list reference to the adapter, which redraws everything; the sceneList field still
     * points to the initial empty list.
     */
    private void showScenes(List<Scene> listScene) {
        adapter.setScenes(listScene);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the tagged request so no callback arrives after the screen is gone.
        ViseHttp.cancelTag("req_scenemode");//取消请求
    }

    /**
     * 处理点击场景模式的事件
     */
    @Override
    public void onSceneClick(Scene scene) {
        //进入场景编辑
        Intent intent = new Intent(this, SceneInfomationActivity.class);
        // The action and the two extras (the Serializable Scene and the family id) are what
        // SceneInfomationActivity receives for a template.
        intent.setAction("action_from_template");
        intent.putExtra("scene_detail", scene);
        intent.putExtra("intent_family", familyId);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK closes this screen too, whatever the request code was.
        if(resultCode == RESULT_OK){
            finish();
        }
    }
}
