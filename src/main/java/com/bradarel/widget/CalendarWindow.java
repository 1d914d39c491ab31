/*
 * Full-screen popup holding a DatePicker with confirm and cancel buttons over a host Window. The
 * constructor inflates dialog_calendar and wires click, back-key and dismiss listeners.
 * setCalendar seeds the picker, and setMinCalendar and setMaxCalendar bound it and keep copies for
 * clamping. onDateChanged clamps each change to those bounds by re-initialising the picker. The
 * positive button reports the picker's year, zero-based month and day to the OnDateSetListener.
 * onDismiss resets the host window's alpha to 1 and clears its dim flag.
 */
package com.bradarel.widget;

import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.bradarel.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * <p>描述：日历弹出框</p>
 */
public class CalendarWindow extends PopupWindow implements PopupWindow.OnDismissListener, View.OnKeyListener, View.OnClickListener, DatePicker.OnDateChangedListener {

    /**
     * Host window: show anchors to its decor view, and onDismiss resets its attributes.
     */
    private Window mWindow;
    /**
     * The min and max calendars stay null until their setters are called; a null bound means no
     * clamping on that side.
     */
    private Calendar mCalendar, mMaxCalendar, mMinCalendar;

    private OnDateSetListener mDateSetListener;
    private DatePicker mDatePicker;
    private View container;

    public interface OnDateSetListener {
        /**
         * <p>回调方法</p>
         *
         * @param year        年份
         * @param monthOfYear 月份
         * @param dayOfMonth  日
         */
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * 初始化
     */
    public CalendarWindow(@NonNull Window window) {
        // -1 is MATCH_PARENT for both width and height, so the popup fills the host window.
        super(-1, -1);

        mWindow = window;
        mCalendar = Calendar.getInstance(Locale.getDefault());
        container = View.inflate(window.getContext(), R.layout.dialog_calendar, null);
        mDatePicker = (DatePicker) container.findViewById(R.id.calendar);
        container.findViewById(R.id.dialog_positive).setOnClickListener(this);
        container.findViewById(R.id.dialog_negative).setOnClickListener(this);

        container.setOnKeyListener(this);

        setContentView(container);
        setTouchable(true);
        setFocusable(true);
        setOutsideTouchable(true);

        setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            dismiss();
        } else if (v.getId() == R.id.dialog_positive) {
            // getMonth is zero-based, as with Calendar.MONTH, so January arrives as 0.
            if (mDateSetListener != null) mDateSetListener.onDateSet(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth());
            dismiss();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        if (mMinCalendar != null) {
            // Clamping compares the year first, then the month only within the minimum year, then
            // the day only within the minimum month. With a minimum of 2020, month 2, day 15, a
            // pick of 2020, month 1, day 20 becomes 2020, month 2, day 20.
            int yearMin = mMinCalendar.get(Calendar.YEAR), monthMin = mMinCalendar.get(Calendar.MONTH), dayMin = mMinCalendar.get(Calendar.DAY_OF_MONTH);
            if (year < yearMin) year = yearMin;
            if (year == yearMin) if (monthOfYear < monthMin) monthOfYear = monthMin;
            if (year == yearMin) if (monthOfYear == monthMin) if (dayOfMonth < dayMin) dayOfMonth = dayMin;
        }
        // This mirrors the minimum check. With a maximum of 2024, month 5, day 10, a pick of 2024,
        // month 5, day 25 becomes day 10.
        if (mMaxCalendar != null) {
            int yearMax = mMaxCalendar.get(Calendar.YEAR), monthMax = mMaxCalendar.get(Calendar.MONTH), dayMax = mMaxCalendar.get(Calendar.DAY_OF_MONTH);
            if (year > yearMax) year = yearMax;
            if (year == yearMax) if (monthOfYear > monthMax) monthOfYear = monthMax;
            if (year == yearMax) if (monthOfYear == monthMax) if (dayOfMonth > dayMax) dayOfMonth = dayMax;
        }

        // init re-seeds the picker with the clamped date and registers this class again as its
        // change listener.
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    public void setOnDateSetListener(OnDateSetListener onDateSetListener) {
        mDateSetListener = onDateSetListener;
    }

    /**
     * <p>设置当前日期</p>
     *
     * @param calendar 当前日期
     */
    public void setCalendar(Calendar calendar) {
        mCalendar = calendar;

        // These upper-case locals only hold the calendar fields passed to init.
        int YEAR = mCalendar.get(Calendar.YEAR);
        int MONTH = mCalendar.get(Calendar.MONTH);
        int DAY_OF_MONTH = mCalendar.get(Calendar.DAY_OF_MONTH);
        mDatePicker.init(YEAR, MONTH, DAY_OF_MONTH, this);
    }

    /**
     * <p>设置可见最小日期</p>
     *
     * @param minCalendar 最小日期
     */
    public void setMinCalendar(Calendar minCalendar) {
        mMinCalendar = minCalendar;
        // The picker's bound is set one second before the given instant, while mMinCalendar keeps
        // the exact value used by onDateChanged. A null argument throws here.
        mDatePicker.setMinDate(minCalendar.getTimeInMillis() - 1000);
    }

    /**
     * <p>设置可见最大日期</p>
     *
     * @param maxCalendar 最大日期
     */
    public void setMaxCalendar(Calendar maxCalendar) {
        mMaxCalendar = maxCalendar;
        // As with the minimum, the picker's maximum is set one second before the given instant,
        // and the stored calendar drives clamping.
        mDatePicker.setMaxDate(maxCalendar.getTimeInMillis() - 1000);
    }

    /**
     * 释放窗口
     */
    @Override
    public void onDismiss() {
        WindowManager.LayoutParams lp = mWindow.getAttributes();
        lp.alpha = 1.0f;
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mWindow.setAttributes(lp);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The back key is consumed only while the popup is showing; otherwise false lets it
        // propagate.
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowing()) {
            dismiss();

            return true;
        }

        return false;
    }

    /**
     * 显示窗口
     */
    public void show() {
        // Without a host window or an inflated layout, show does nothing.
        if (mWindow != null && container != null) {


            showAtLocation(mWindow.getDecorView(), Gravity.CENTER, 0, 0);

            WindowManager.LayoutParams lp = mWindow.getAttributes();
            // Sets the host window's gravity to center after the popup is placed at the center of
            // its decor view.
            lp.gravity = Gravity.CENTER;
            mWindow.setAttributes(lp);
        }
    }
}
