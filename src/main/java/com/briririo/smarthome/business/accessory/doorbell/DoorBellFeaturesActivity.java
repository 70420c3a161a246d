/*
 * Lists three fixed feature names and preselects the first one. A tap stores the chosen name in a
 * static field that the adapter reads while drawing, then asks the adapter to redraw so the check
 * mark moves. The field is public and static, so it outlives this screen and is reset to the first
 * name each time initData runs.
 */
package com.briririo.smarthome.business.accessory.doorbell;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

public class DoorBellFeaturesActivity extends BaseActivity {
    private TextView titleText;
    private Toolbar toolbar;
    private ListView featureList;
    private DoorBellFeatureAdapter adapter;
    private List<String> features;
    /**
     * Shared with DoorBellFeatureAdapter, which compares each row against this value by reference.
     */
    public static String selectedFeature;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door_bell_features);
    }

    @Override
    protected void initToolbar() {
        toolbar = findView(R.id.tb_common_toolbar);
        titleText = findView(R.id.tv_toolbar_title);
        // The list view is looked up here with the toolbar views, and initViews relies on it being
        // set before it attaches the click listener.
        featureList = findView(R.id.lv_features);
    }

    @Override
    protected void initViews() {

        // The handler reads features and adapter only when a row is tapped, so initData must
        // already have created both by then.
        featureList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedFeature = features.get(position);
                // Redrawing re-runs getView for the visible rows, which moves the check mark and
                // the coloured icon to the tapped row.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void initData() {
        toolbar.setTitle("");
        titleText.setText("Features");
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run on the
        // line before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000L) {
            @Override
            public void onThrottledClick(View view) {
                finish();
            }
        });
        features = new ArrayList<>();
        features.add("DOORBELL");
        features.add("Smart Button");
        features.add("Help Button");
        // Storing the list's own element keeps the adapter's reference comparison true for the
        // first row.
        selectedFeature = features.get(0);
        adapter = new DoorBellFeatureAdapter(this, features);
        featureList.setAdapter(adapter);
    }

    @Override
    protected void onViewClick(View view) {

    }
}
