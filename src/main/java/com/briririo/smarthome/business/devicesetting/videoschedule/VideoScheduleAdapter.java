/*
 * Shows a list of recording time ranges, one row per hour-scope entry, each with a start-to-end
 * time, its days and an on/off switch. setScopes stores the list and redraws the rows. getView
 * formats minutes-of-day as HH:MM and copies the entry's effect flag into the switch. Flipping a
 * switch writes 1 or 0 back into that same entry object, then passes the row position to the
 * optional listener. updateEffect lets callers change a flag from outside and redraw.
 */
package com.briririo.smarthome.business.devicesetting.videoschedule;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briririo.cameramodule.camera.IOContolRef;
import com.briririo.smarthome.base.wiget.UISwitchButton;
import com.briririo.smarthome.framework.util.VersionUtil;
import com.olympia.babyruf.R;
import com.vise.log.ViseLog;
import com.vise.utils.assist.StringUtil;

import java.util.List;

public class VideoScheduleAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference: the switch handler and updateEffect edit these entries in place, so the
     * caller's list sees every change.
     */
    private List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> scopes;
    /**
     * May stay null; the switch handler checks for null before calling it.
     */
    private OnEffectChangeListener listener;
    //formatTime时复用
    private StringBuilder timeBuilder = new StringBuilder();


    public VideoScheduleAdapter(Context context) {
        this.context = context;
    }

    public void setListener(OnEffectChangeListener listener) {
        this.listener = listener;
    }

    public void setScopes(List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> scopes) {
        this.scopes = scopes;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reads scopes directly, so setScopes must run before the list view asks for rows.
        return scopes.size();
    }

    @Override
    public Object getItem(int i) {
        return getScope(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE getScope(int index) {
        return scopes.get(index);
    }

    public List<IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE> getScopes() {
        return scopes;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_videoschedule_list, viewGroup, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope = getScope(i);
        //update time
        String fromTime = formatTime(scope.getUstarttime());
        // Start and end are minutes since midnight, so 480 and 1020 show as 08:00 and 17:00 in the
        // label.
        String toTime = formatTime(scope.getUendtime());
        holder.timeText.setText(context.getString(R.string.deviceSettingVideoScheduleTimeToLabel, fromTime, toTime));

        //update weekdays
        String days = VersionUtil.weekdaysToString(context, scope.getUdayscope());
        if (!StringUtil.isEmpty(days)) {
            // Drops the last comma and anything after it, so text such as "Mon,Tue," shows as
            // "Mon,Tue".
            int lastCommaIndex = days.lastIndexOf(",");
            days = days.substring(0, lastCommaIndex);
        }
        holder.weekdaysText.setText(days);

        //update switch status
        holder.effectSwitch.setOnCheckedChangeListener(null);
        // The old listener was removed just above so that setChecked on a recycled row does not
        // report a change for the entry it showed before. The position is kept in the tag so the
        // handler reads the row the switch is bound to at click time.
        holder.effectSwitch.setTag(i);
        boolean checked = (scope.getUeffect() == 1);
        holder.effectSwitch.setChecked(checked);
        holder.effectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                int position = (int) compoundButton.getTag();
                ViseLog.i("onCheckedChanged : " + (b ? 1 : 0));
                // Writes straight into the entry, so the data already matches the switch when the
                // listener hears of it.
                getScope(position).setUeffect(b ? 1 : 0);
                if (listener != null) {
                    listener.onEffectChanged(position, b);
                }
            }
        });

        return convertView;
    }

    /**
     * 更新时间段的状态（开或关）
     *
     * @param index
     */
    public void updateEffect(int index, boolean checked) {
        // Out-of-range indexes are ignored instead of throwing.
        if (index < 0 || !(scopes.size() > index)) {
            return;
        }

        IOContolRef.APP_TIME_HOUR_SCOPE.APP_HOUR_SCOPE scope = getScope(index);
        scope.setUeffect(checked ? 1 : 0);

        // Redraws every row so the switch shows the new flag; getView detaches the handler before
        // setChecked, so this does not call the listener again.
        notifyDataSetChanged();
    }

    /**
     * 将分钟数转化为字符格式  00:00
     *
     * @param hourAndMinutes 分钟数 也表示时间
     * @return 格式化后的时间 ： 24小时 ， 00:00
     */
    private synchronized String formatTime(int hourAndMinutes) {
        if (hourAndMinutes == 0) {
            return "00:00";
        }

        // For example, 545 gives hour 9 and minutes 5, padded below to 09:05; values of 1440 or
        // more give hours past 23, so 1500 gives 25:00.
        int hour = hourAndMinutes / 60;
        int minutes = hourAndMinutes % 60;

        // The shared builder is cleared before reuse; the method is synchronized because every
        // call writes into that one builder.
        timeBuilder.setLength(0);
        timeBuilder.append(hour >= 10 ? hour : "0" + hour)
                .append(":")
                .append(minutes >= 10 ? minutes : "0" + minutes);
        return timeBuilder.toString();
    }

    /**
     * Caches the row's views in the convertView tag so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder {
        TextView timeText, weekdaysText;
        UISwitchButton effectSwitch;

        public ViewHolder(View contentView) {
            timeText = contentView.findViewById(R.id.tv_times);
            weekdaysText = contentView.findViewById(R.id.tv_weekdays);
            effectSwitch = contentView.findViewById(R.id.uisb_videoschedule_model);
        }
    }

    /**
     * Told of switch flips made in the list, with the row position and new state; updateEffect
     * does not call it.
     */
    public interface OnEffectChangeListener {
        /**
         * 开关改变的监听
         */
        void onEffectChanged(int index, boolean checked);
    }
}
