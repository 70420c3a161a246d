/*
 * Shows a two-column grid of background images fetched from the server for either a family or a
 * scene. When one is tapped, it posts that image's path on the event bus and closes. The intent's
 * bg type decides both the keyword sent in the request and which event class is posted, so the two
 * always match. initData uses the galleryList found in initToolbar, so initToolbar has to run
 * before it.
 */
package com.briririo.smarthome.business.family;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.briririo.smarthome.business.family.bean.RandomImgBean;
import com.briririo.smarthome.framework.event.SystemFamilyBgEvent;
import com.briririo.smarthome.framework.event.SystemSceneBgEvent;
import com.briririo.smarthome.framework.network.response.BaseResult;
import com.olympia.babyruf.R;
import com.vise.xsnow.cache.MemoryCache;
import com.vise.xsnow.event.BusManager;
import com.vise.xsnow.http.ViseHttp;
import com.vise.xsnow.http.callback.ACallback;

import java.util.ArrayList;
import java.util.List;

public class SystemGalleryActivity extends BaseActivity {

    private Toolbar images;
    private TextView titleView;
    private RecyclerView galleryList;
    private BgImageAdapter adapter;
    private List<RandomImgBean> bgImages;

    private int bgType;
    private String bgKeyWord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_system_gallery);
    }

    @Override
    protected void initToolbar() {
        images = (Toolbar) this.findView(R.id.tb_common_toolbar);
        titleView = (TextView) this.findView(R.id.tv_toolbar_title);

        // The toolbar's own title is blanked so the label appears only in the separate TextView.
        this.images.setTitle("");
        this.titleView.setText(this.getString(R.string.editFamilyAddSceneLabel));
        this.setSupportActionBar(this.images);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setHomeButtonEnabled(true);
        this.images.setNavigationIcon(R.mipmap.ic_back);
        this.images.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View view) {
                SystemGalleryActivity.this.finish();
            }
        });

        this.galleryList = (RecyclerView) this.findView(R.id.rv_scene_mode);
    }

    @Override
    protected void initData() {
        // Four spans with every item taking two gives two images per row, so positions 0 and 1
        // share the first row.
        GridLayoutManager manager = new GridLayoutManager(this, 4);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                return 2;
            }
        });
        // The adapter starts with an empty list, so the grid stays blank until the request
        // succeeds and setImages replaces the list.
        this.bgImages = new ArrayList<>();
        this.adapter = new BgImageAdapter(this.context, this.bgImages);
        this.adapter.setOnImageClickListener(new BgImageAdapter.OnImageClickListener() {
            @Override
            public void onImageClick(RandomImgBean bean) {
                SystemGalleryActivity.this.publishBgChange(bean.getImgPath());
            }
        });

        this.galleryList.setLayoutManager(manager);
        this.galleryList.setAdapter(this.adapter);

        // A missing extra defaults to 1, the family case. Any other value, such as 2, selects
        // scene backgrounds.
        this.bgType = this.getIntent().getIntExtra("intent_bg_type", 1);
        if (1 == this.bgType) {
            this.bgKeyWord = "family";
        } else {
            this.bgKeyWord = "scene";
        }

        loadBackgrounds();
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View view) {

    }

    /**
     * The argument is the stored image path from the bean, not the full download URL the adapter
     * builds. The activity finishes right after posting, whichever event type is sent.
     */
    private void publishBgChange(String imgUrl) {
        if (1 == this.bgType) {
            SystemFamilyBgEvent event = new SystemFamilyBgEvent();
            event.setImgUrl(imgUrl);
            BusManager.getBus().post(event);
        } else {
            SystemSceneBgEvent event = new SystemSceneBgEvent();
            event.setImgUrl(imgUrl);
            BusManager.getBus().post(event);
        }

        this.finish();
    }


    private void loadBackgrounds() {
        // The token is read from the in-memory cache at call time. Only a result code of "0"
        // updates the grid, and any other code is dropped without a message. A request failure
        // shows the error text in a toast.
        ViseHttp.GET("/api/aBannerGroup/queryByMap").addParam("token", (String) MemoryCache.getInstance().get("mcache_token"))
                .addParam("keyWord", this.bgKeyWord).request(new ACallback<BaseResult<List<RandomImgBean>>>() {
            @Override
            public void onSuccess(BaseResult<List<RandomImgBean>> result) {
                if ("0".equals(result.getCode())) {
                    SystemGalleryActivity.this.adapter.setImages(result.getData());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Toast.makeText(SystemGalleryActivity.this, errMsg, Toast.LENGTH_SHORT).show();

            }
        });
    }
}
