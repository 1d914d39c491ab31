/*
 * Shows a date picker in a wrap-content dialog and reports the chosen year, zero-based month and
 * day to an OnDateSetListener when the positive button is pressed, while the negative button only
 * dismisses. Callers set the initial date with setCalendar and optional bounds with setMinCalendar
 * and setMaxCalendar, which store a Calendar and also set the picker's own limits. After
 * setCalendar has run, each picker change comes back to onDateChanged, which clamps the date into
 * the stored bounds and reinitialises the picker with it.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.bradarel.R;

import java.util.Calendar;
import java.util.Locale;

public class CalendarDialog extends ClouDocDialog implements View.OnClickListener, DatePicker.OnDateChangedListener {

    /**
     * When null, pressing the positive button only dismisses the dialog.
     */
    private OnDateSetListener mDateSetListener;

    private DatePicker mDatePicker;
    /**
     * Replaced by setCalendar; until then it holds the current time in the default locale.
     */
    private Calendar mCalendar = Calendar.getInstance(Locale.getDefault());
    /**
     * A null minimum or maximum means no clamping on that side in onDateChanged; onClick reads
     * only the minimum.
     */
    private Calendar mMinCalendar;
    private Calendar mMaxCalendar;

    public CalendarDialog(Activity activity) {
        super(activity, R.style.DialogStyle);

        View view = View.inflate(activity, R.layout.dialog_calendar, null);
        mDatePicker = view.findViewById(R.id.calendar);

        // Listeners buttons.
        view.findViewById(R.id.dialog_positive).setOnClickListener(this);
        view.findViewById(R.id.dialog_negative).setOnClickListener(this);

        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The attributes object is edited in place and then passed to
            // onWindowAttributesChanged so the wrap-content width and height are applied.
            onWindowAttributesChanged(params);
        }
    }

    /**
     * 点击监听器。
     *
     * @param v The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_negative) {
            dismiss();
            return;
        }
        if (v.getId() == R.id.dialog_positive) {
            if (mDateSetListener != null) {
                int year = mDatePicker.getYear();
                int month = mDatePicker.getMonth();
                int day = mDatePicker.getDayOfMonth();
                // Below API level M, the reported date is raised to the minimum field by field;
                // for example, a minimum of 2020-4-10 (zero-based month) and a picker date of
                // 2020-2-2 give month 4 and then day 10.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mMinCalendar != null) {
                    int minYear = mMinCalendar.get(Calendar.YEAR);
                    int minMonth = mMinCalendar.get(Calendar.MONTH);
                    int minDay = mMinCalendar.get(Calendar.DAY_OF_MONTH);
                    year = year < minYear ? minYear : year;
                    month = year == minYear && month < minMonth ? minMonth : month;
                    day = year == minYear && month == minMonth && day < minDay ? minDay : day;
                }
                mDateSetListener.onDateSet(year, month, day);
            }
            dismiss();
        }
    }

    /**
     * 日期变化监听器。
     *
     * @param view        The view associated with this listener.
     * @param year        The year that was set.
     * @param monthOfYear The month that was set (0-11) for compatibility with {@link Calendar}.
     * @param dayOfMonth  The day of the month that was set.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Clamps the year first, then the month only when the clamped year equals the bound, then
        // the day only when both year and month equal it; for example, a maximum of 2021-0-15 and
        // a pick of 2022-3-20 become 2021-0-15.
        if (mMinCalendar != null) {
            int minYear = mMinCalendar.get(Calendar.YEAR);
            int minMonth = mMinCalendar.get(Calendar.MONTH);
            int minDay = mMinCalendar.get(Calendar.DAY_OF_MONTH);
            year = Math.max(year, minYear);
            monthOfYear = monthOfYear < minMonth && year == minYear ? minMonth : monthOfYear;
            dayOfMonth = dayOfMonth < minDay && (year == minYear) && (monthOfYear == minMonth) ? minDay : dayOfMonth;
        }
        if (mMaxCalendar != null) {
            int maxYear = mMaxCalendar.get(Calendar.YEAR);
            int maxMonth = mMaxCalendar.get(Calendar.MONTH);
            int maxDay = mMaxCalendar.get(Calendar.DAY_OF_MONTH);
            year = Math.min(year, maxYear);
            monthOfYear = monthOfYear > maxMonth && year == maxYear ? maxMonth : monthOfYear;
            dayOfMonth = dayOfMonth > maxDay && (year == maxYear) && (monthOfYear == maxMonth) ? maxDay : dayOfMonth;
        }

        // 注意这里monthOfYear是数组下标，所以不用减1。
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    /**
     * 设置{@code OnDateSetListener}监听器，用来处理点击确定后的消息。
     *
     * @param listener 监听器。
     */
    public void setOnDateSetListener(OnDateSetListener listener) {
        mDateSetListener = listener;
    }

    /**
     * 设置默认日期。
     *
     * @param calendar 日历相关时间信息。
     */
    public void setCalendar(Calendar calendar) {
        mCalendar = calendar;
        int year = mCalendar.get(Calendar.YEAR);
        // 注意这里monthOfYear是数组下标，所以不用减1。
        int monthOfYear = mCalendar.get(Calendar.MONTH);
        int dayOfMonth = mCalendar.get(Calendar.DAY_OF_MONTH);
        // init also registers this dialog as the change listener, so onDateChanged runs for later
        // picker changes.
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
    }

    /**
     * 设置可以选择的最小日期。
     *
     * @param calendar 日历相关时间信息。
     */
    public void setMinCalendar(Calendar calendar) {
        mMinCalendar = calendar;
        // The picker limit is set one second before the given time; calendar must be non-null.
        mDatePicker.setMinDate(mMinCalendar.getTimeInMillis() - 1000);
    }

    /**
     * 设置可以选择的最大日期。
     *
     * @param calendar 日历相关时间信息。
     */
    public void setMaxCalendar(Calendar calendar) {
        mMaxCalendar = calendar;
        // As with the minimum, the limit sits one second before the given time.
        mDatePicker.setMaxDate(mMaxCalendar.getTimeInMillis() - 1000);
    }

    /**
     * month is zero-based like Calendar.MONTH, so January arrives as 0.
     */
    public interface OnDateSetListener {

        /**
         * 当点击确定后，调用此方法。
         *
         * @param year  年。
         * @param month 月（用该方法时，一定要加1，因为系统月份的记录是从0开始）。
         * @param day   日。
         */
        void onDateSet(int year, int month, int day);
    }

}
