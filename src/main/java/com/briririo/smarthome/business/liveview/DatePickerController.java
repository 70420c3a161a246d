/*
 * Drives six PickerView wheels inside a root view so the user can choose a date and time, then
 * reads the choice back as text or as epoch milliseconds. The constructor fills the shared year,
 * month, hour and minute string lists once. setDate looks each wheel up by id, loads those lists
 * and selects indices taken from a Calendar in the given zone. It also wires listeners so the day
 * wheel is rebuilt whenever the year or month changes. setDate must run before getDateText or
 * getTimeMillis, because the wheel fields stay null until then; resetDate empties and refills the
 * shared lists before calling setDate again.
 */
package com.briririo.smarthome.business.liveview;

import android.view.View;

import com.briririo.smarthome.framework.util.DateTimeUtil;
import com.olympia.babyruf.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DatePickerController {

	private View rootView;

	private PickerView yearPicker;
	private PickerView monthPicker;
	private PickerView dayPicker;
	private PickerView hourPicker;
	private PickerView minutePicker;
	private PickerView secondPicker;

	/**
	 * Zero-padded wheel labels in which each entry's position equals its value minus the list's
	 * first value, which is what lets setDate select by index. initItems fills them in place, so
	 * they must be cleared before any second fill.
	 */
	private List<String> yearItems = new ArrayList<String>();
	private List<String> monthItems = new ArrayList<String>();
	private List<String> hourItems = new ArrayList<String>();
	private List<String> minuteItems = new ArrayList<String>();

	/**
	 * Inclusive bounds of the year wheel, giving 201 entries with 1900 at index 0.
	 */
	private static int minYear = 1900;
	private static int maxYear = 2100;

	public DatePickerController(final View rootView) {
		this.rootView = rootView;
		this.setRootView(rootView);
		initItems();
	}

	/**
	 * Only replaces the view used for lookups; the wheels are found in it at the next setDate.
	 */
	public void setRootView(final View rootView) {
		this.rootView = rootView;
	}

	public void setDate(final Date date,TimeZone timeZone) {
		// A null date returns before any wheel is touched, so the picker fields keep whatever the
		// last call set, or stay null if none did.
		if (date == null)
			return;
		Calendar cal = DateTimeUtil.getCalendar(timeZone);
		cal.setTime(date);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DATE);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		final List<String> longMonth = Arrays.asList(new String[]{"01", "03", "05", "07", "08", "10", "12"});
		final List<String> shortMonth =Arrays.asList(new String[]{"04", "06", "09", "11"});

		yearPicker = (PickerView) rootView.findViewById(R.id.wv_datewheel_year);
		yearPicker.setData(yearItems);
		// The year index is offset by minYear, e.g. 2024 selects index 124, so the year must lie
		// within 1900–2100 to land inside the list.
		yearPicker.setSelected(year - minYear);
		monthPicker = ((PickerView) rootView.findViewById(R.id.wv_datewheel_month));
		monthPicker.setData(monthItems);
		// Calendar.MONTH is zero-based, so January (0) selects "01" at index 0 without adjustment.
		monthPicker.setSelected(month);
		dayPicker = ((PickerView) rootView.findViewById(R.id.wv_datewheel_day));
		// The day list always starts as "01" to "28" and the branches below append up to three
		// days; e.g. April is month 3, padded to "04", found in shortMonth, and ends at "30".
		List<String> dayItemsCopy = createDayItems();
		if (longMonth.contains(String.valueOf(padTwoDigits(month + 1)))) {
			// 长月份31天
			dayItemsCopy.add("29");
			dayItemsCopy.add("30");
			dayItemsCopy.add("31");
			dayPicker.setData(dayItemsCopy);
		} else if (shortMonth.contains(String.valueOf(padTwoDigits(month + 1)))) {
			// 短月份30天，非2月份，不考虑闰年问题
			dayItemsCopy.add("29");
			dayItemsCopy.add("30");
			dayPicker.setData(dayItemsCopy);
		} else {
			// 2月份判断闰年
			if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
				dayItemsCopy.add("29");
				dayPicker.setData(dayItemsCopy);
			} else {
				// Non-leap February keeps the bare 28 days; e.g. 1900 is divisible by 100 but not
				// 400 and lands here, while 2000 is divisible by 400 and gets day 29.
				dayPicker.setData(createDayItems());
			}
		}
		// DATE is one-based, so day 15 selects index 14, which always exists because every day
		// list built above has at least 28 entries.
		dayPicker.setSelected(day - 1);

		// 添加 年/月 变化监听器
		final PickerView.OnSelectListener yearListener = new PickerView.OnSelectListener() {
			@Override
			public void onSelect(final String text) {
				// The selected day text is read before the list is replaced, so the same day can
				// be reselected by value afterwards.
				String sd = dayPicker.getCurrentItem();
				List<String> dayItemsCopy = createDayItems();
				int year = Integer.valueOf(text);
				// The month wheel text is already zero-padded and is matched against longMonth and
				// shortMonth directly; only the year comes from the new selection.
				if (longMonth.contains(monthPicker.getCurrentItem())) {
					// 长月份31天
					dayItemsCopy.add("29");
					dayItemsCopy.add("30");
					dayItemsCopy.add("31");
					dayPicker.setData(dayItemsCopy);
				} else if (shortMonth.contains(monthPicker.getCurrentItem())) {
					// 短月份30天，非2月份，不考虑闰年问题
					dayItemsCopy.add("29");
					dayItemsCopy.add("30");
					dayPicker.setData(dayItemsCopy);
				} else {
					// 2月份判断闰年
					if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
						dayItemsCopy.add("29");
						dayPicker.setData(dayItemsCopy);
					} else {
						dayPicker.setData(createDayItems());
					}
				}
				dayPicker.setSelected(sd);
			}
		};

		final PickerView.OnSelectListener monthListener = new PickerView.OnSelectListener() {

			@Override
			public void onSelect(final String text) {
				String sd = dayPicker.getCurrentItem();
				List<String> dayItemsCopy = createDayItems();
				// The month text is parsed and re-padded before lookup, while the year is read
				// from the year wheel, so February 2024 gets 29 days and February 2023 gets 28.
				int month = Integer.valueOf(text);
				int year = Integer.valueOf(yearPicker.getCurrentItem());
				if (longMonth.contains(padTwoDigits(month))) {
					dayItemsCopy.add("29");
					dayItemsCopy.add("30");
					dayItemsCopy.add("31");
					dayPicker.setData(dayItemsCopy);
				} else if (shortMonth.contains(padTwoDigits(month))) {
					dayItemsCopy.add("29");
					dayItemsCopy.add("30");
					dayPicker.setData(dayItemsCopy);
				} else {
					if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
						dayItemsCopy.add("29");
						dayPicker.setData(dayItemsCopy);
					} else {
						dayPicker.setData(createDayItems());
					}
				}
				dayPicker.setSelected(sd);
			}
		};

		// init 小时选择器
		hourPicker = ((PickerView) rootView.findViewById(R.id.wv_datewheel_hour));
		hourPicker.setData(hourItems);
		// Hour, minute and second values from the Calendar equal their list positions, since each
		// of those lists starts at "00".
		hourPicker.setSelected(hour);
		// init 分钟选择器
		minutePicker = ((PickerView) rootView.findViewById(R.id.wv_datewheel_min));
		minutePicker.setData(minuteItems);
		minutePicker.setSelected(minute);
		// init 秒钟选择器
		secondPicker = ((PickerView) rootView.findViewById(R.id.wv_datewheel_second));
		List<String> secondItem = createSecondItems();
		secondPicker.setData(secondItem);
		secondPicker.setSelected(second);

		// These three listeners only reselect the second wheel's current item and leave every list
		// unchanged.
		final PickerView.OnSelectListener hourListener = new PickerView.OnSelectListener() {
			@Override
			public void onSelect(final String text) {
				String sd = secondPicker.getCurrentItem();
				secondPicker.setSelected(sd);
			}
		};

		final PickerView.OnSelectListener minuteListener = new PickerView.OnSelectListener() {
			@Override
			public void onSelect(final String text) {
				String sd = secondPicker.getCurrentItem();
				secondPicker.setSelected(sd);
			}
		};

		final PickerView.OnSelectListener secondListener = new PickerView.OnSelectListener() {
			@Override
			public void onSelect(final String text) {
				String sd = secondPicker.getCurrentItem();
				secondPicker.setSelected(sd);
			}
		};

		// 添加年监听
		yearPicker.setOnSelectListener(yearListener);
		// 添加月监听
		monthPicker.setOnSelectListener(monthListener);
		// 添加小时监听
		hourPicker.setOnSelectListener(hourListener);
		// 添加分钟监听
		minutePicker.setOnSelectListener(minuteListener);
		// 添加秒监听
		secondPicker.setOnSelectListener(secondListener);
	}

	/**
	 * MM/dd/yyyy
	 */
	public String getDateText() {
		// Joins the current wheel texts as zero-padded month, day and four-digit year, e.g.
		// "02/29/2024".
		return new StringBuffer().append(monthPicker.getCurrentItem()).append("/")
				.append(dayPicker.getCurrentItem()).append("/")
				.append(yearPicker.getCurrentItem()).toString();
	}

	public long getTimeMillis(TimeZone timeZone) {
		// Builds a string in the "yyyy-MM-dd HH:mm:ss" pattern, e.g. "2024-02-29 13:05:09", and
		// hands it with the zone to DateTimeUtil.parseDate; the result is read with getTime, so a
		// null date would throw here.
		Date date = DateTimeUtil.parseDate(timeZone,
				new StringBuffer().append(yearPicker.getCurrentItem()).append("-").append(monthPicker.getCurrentItem()).append("-")
						.append(dayPicker.getCurrentItem()).append(" ").append(hourPicker.getCurrentItem()).append(":")
						.append(minutePicker.getCurrentItem()).append(":").append(secondPicker.getCurrentItem()).toString(),
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		return date.getTime();
	}

	public void resetDate(final Date date,TimeZone timeZone) {
		// Clearing is needed because initItems appends, so without it each reset would add a
		// second copy of every year, month, hour and minute entry.
		if (yearItems.size() > 0) {
			yearItems.clear();
		}
		if (monthItems.size() > 0) {
			monthItems.clear();
		}
		if (hourItems.size() > 0) {
			hourItems.clear();
		}
		if (minuteItems.size() > 0) {
			minuteItems.clear();
		}
		initItems();
		setDate(date,timeZone);
	}

	/**
	 * Left-pads single digits with one zero, e.g. 4 becomes "04" and 11 stays "11", matching the
	 * month labels held in longMonth and shortMonth.
	 */
	private String padTwoDigits(final int values) {
		if (values < 10) {
			return "0" + values;
		} else {
			return "" + values;
		}
	}

	/**
	 * Appends to the existing lists rather than replacing them, so any caller other than the
	 * constructor must clear them first, as resetDate does.
	 */
	private void initItems() {
		// 拼装操作月份（1-12）,不足补0
		for (int i = 1; i <= 12; i++) {
			if (i < 10) {
				monthItems.add("0" + i);
			} else {
				monthItems.add("" + i);
			}
		}
		// 拼装操作年（ 1900-2100）
		for (int i = minYear; i <= maxYear; i++) {
			yearItems.add("" + i);
		}
		//拼装小时 0-23
		for (int i = 0; i <24; i++){
			if (i<10){
				hourItems.add("0" + i);
			}else {
				hourItems.add("" + i);
			}
		}
		//拼装分钟 0-59
		for (int i =0; i <60; i++){
			if (i <10){
				minuteItems.add("0" + i);
			}
			else {
				minuteItems.add("" + i);
			}
		}
	}

	/**
	 * Returns a fresh list from "01" to "28" on each call, so callers can append 29 to 31 without
	 * altering any shared list.
	 */
	private List<String> createDayItems() {
		List<String> dayItems = new ArrayList<String>();
		for (int i = 1; i < 29; i++) {
			if (i < 10) {
				dayItems.add("0" + i);
			} else {
				dayItems.add("" + i);
			}
		}
		return dayItems;
	}

	/**
	 * 因为秒的数据是固定好的不需要动态变化
	 */
	private List<String> createSecondItems() {
		// Built anew on each setDate call and covers "00" to "59", matching the Calendar second
		// used as the index.
		List<String> secondItems = new ArrayList<String>();
		for (int i =0;i<60;i++){
			if (i<10){
				secondItems.add("0" + i);
			}else{
				secondItems.add(""+i);
			}
		}
		return secondItems;
	}
}
