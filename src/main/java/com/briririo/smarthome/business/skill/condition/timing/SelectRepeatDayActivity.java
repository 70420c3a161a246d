/*
 * Shows the seven weekday names, Sunday first, in a list with a check mark per day, and lets the
 * user toggle each day. The flags arrive in the "check_data" int array extra, where 1 means
 * checked, and row taps edit them in place. Leaving through the toolbar back arrow or the system
 * back key returns the same array as "check_result_data" with RESULT_OK, so the caller always gets
 * a result.
 */
package com.briririo.smarthome.business.skill.condition.timing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.smarthome.base.BaseActivity;
import com.briririo.smarthome.base.wiget.ThrottledClickListener;
import com.olympia.babyruf.R;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 描述：选择重复日期界面
 */

public class SelectRepeatDayActivity extends BaseActivity {

    private Toolbar toolbar;

    private TextView titleView;

    private ListView repeatList;

    // 重复日数组
    private List<String> dayNames;
    // 重复日选中状态
    private int[] checkedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_regular_repeat_day);
    }

    @Override
    protected void initToolbar() {
        toolbar = (Toolbar) findView(R.id.tb_common_toolbar);
        titleView = (TextView) findView(R.id.tv_toolbar_title);

        toolbar.setTitle("");
        titleView.setText(getString(R.string.skillTimingRepeatTitle));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        toolbar.setNavigationIcon(R.mipmap.ic_back);
        // The back arrow goes through finishWithResult rather than a plain finish, so toggles made
        // on this screen are handed back to the caller.
        toolbar.setNavigationOnClickListener(new ThrottledClickListener(1000) {
            @Override
            public void onThrottledClick(View v) {
                finishWithResult();
            }
        });

        // The adapter for this list is set in initData, which first needs the day names and the
        // flags.
        repeatList = (ListView) findView(R.id.lv_repeat_day);
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void onViewClick(View view) {

    }

    @Override
    protected void initData() {
        // Order matters: index 0 is Sunday and index 6 is Saturday, and the adapter reads
        // checkedData at the same index.
        dayNames = new ArrayList<String>();
        dayNames.add(getString(R.string.skillTimingRepeatSun));
        dayNames.add(getString(R.string.skillTimingRepeatMon));
        dayNames.add(getString(R.string.skillTimingRepeatTues));
        dayNames.add(getString(R.string.skillTimingRepeatWed));
        dayNames.add(getString(R.string.skillTimingRepeatThur));
        dayNames.add(getString(R.string.skillTimingRepeatFri));
        dayNames.add(getString(R.string.skillTimingRepeatSat));

        Intent intent = getIntent();
        // A missing intent or extra falls back to seven zeros, which means no day is checked. An
        // array from the caller must hold at least seven entries, because each row reads
        // checkedData at its position.
        if(intent != null) {
            checkedData = intent.getIntArrayExtra("check_data");
        }
        if(checkedData == null) {
            checkedData = new int[7];
        }

        repeatList.setAdapter(new RepeatDayAdapter(context, dayNames));
    }

    /**
     * Returns checkedData as it stands, with RESULT_OK even if nothing was toggled, and closes the
     * screen.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("check_result_data", checkedData);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Row adapter over the day names. The check state lives in the outer checkedData array, not in
     * the adapter.
     */
    class RepeatDayAdapter extends BaseAdapter {
        private List<String> days;

        private Context context;

        public RepeatDayAdapter(Context context, List<String> items) {
            this.context = context;
            this.days = items;
        }

        @Override
        public int getCount() {
            return days.size();
        }

        @Override
        public Object getItem(int position) {
            return days.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder stored in their tag. Only new rows are inflated.
            if(itemView == null) {
                itemView = LayoutInflater.from(SelectRepeatDayActivity.this.context).inflate(R.layout.item_repeat_day,
                        parent, false);
                holder = new ViewHolder(itemView);
                itemView.setTag(holder);
            } else {
                holder = (ViewHolder) itemView.getTag();
            }

            holder.dayName.setText(days.get(position));
            // Both visibilities are set, because a recycled row may carry the other day's state.
            if(checkedData[position] == 1) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.GONE);
            }

            // The listener captures this row's position. Example: tapping Monday (position 1)
            // while checkedData[1] == 1 sets it to 0. notifyDataSetChanged then redraws the list,
            // which hides that row's mark.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击切换重复日选中状态
                    if(checkedData[position] == 1) {
                        checkedData[position] = 0;
                    } else {
                        checkedData[position] = 1;
                    }
                    notifyDataSetChanged();
                }
            });

            return itemView;
        }

        class ViewHolder {
            TextView dayName;
            ImageView checkMark;

            public ViewHolder(View itemView) {
                dayName = (TextView) itemView.findViewById(R.id.tv_repeat_day);
                checkMark = (ImageView) itemView.findViewById(R.id.iv_repeat_day_choose);
            }
        }
    }
}
