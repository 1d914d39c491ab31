/*
 * Wraps a DatePicker in a dialog that keeps the picked date within optional minimum and maximum
 * calendars and hands the result to a listener on confirm. The view is inflated and set in the
 * constructor, so setCalendar and the bound setters can be called before the dialog is shown.
 * setCalendar registers this class as the picker's change listener, and each change is then
 * clamped by onDateChanged, which re-initialises the picker with the corrected values. Without a
 * setCalendar call no change listener is registered, so only the picker's own limits apply.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.bradarel.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * 时间选择框
 */
public class CalendarDialog extends LanguageDialog implements View.OnClickListener, DatePicker.OnDateChangedListener {

    public interface OnDateSetListener {
        void onDateSet(int year, int monthOfYear, int dayOfMonth);
    }

    /**
     * Defaults to now, but is only read when setCalendar is called.
     */
    private Calendar mCalendar;
    private Calendar mMinCalendar;
    private Calendar mMaxCalendar;

    private DatePicker mDatePicker;

    private OnDateSetListener mDateSetListener;

    public CalendarDialog(Activity context) {
        super(context, R.style.DialogStyle);
        this.mCalendar = Calendar.getInstance(Locale.getDefault());

        View view = View.inflate(context, R.layout.dialog_calendar, null);
        this.mDatePicker = view.findViewById(R.id.calendar);

        view.findViewById(R.id.dialog_positive).setOnClickListener(this);
        view.findViewById(R.id.dialog_negative).setOnClickListener(this);
        this.setContentView(view);

        if (this.getWindow() != null) {
            WindowManager.LayoutParams params = this.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            this.onWindowAttributesChanged(params);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.dialog_negative) {
            this.dismiss();
        } else if (view.getId() == R.id.dialog_positive) {
            if (mDateSetListener != null) {
                int year = this.mDatePicker.getYear();
                int month = this.mDatePicker.getMonth();
                int day = this.mDatePicker.getDayOfMonth();
                // Below API 23 the chosen value is clamped to the minimum again before it is
                // reported; the maximum is not re-checked here. The month stays 0-based, as both
                // DatePicker and Calendar.MONTH use it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && mMinCalendar != null) {
                    int minYear = mMinCalendar.get(Calendar.YEAR);
                    int minMonth = mMinCalendar.get(Calendar.MONTH);
                    int minDay = mMinCalendar.get(Calendar.DAY_OF_MONTH);

                    if (year < minYear) {
                        year = minYear;
                    }
                    if (year == minYear && month < minMonth) {
                        month = minMonth;
                    }
                    if (year == minYear && month == minMonth && day < minDay) {
                        day = minDay;
                    }
                }
                this.mDateSetListener.onDateSet(year, month, day);
            }
            this.dismiss();
        }
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int day) {
        // 对时间选择中增加合法性判断
        int minYear;
        int minMonth;
        int minDay;

        int maxYear;
        int maxMonth;
        int maxDay;

        if (mMinCalendar != null) {
            minYear = mMinCalendar.get(Calendar.YEAR);
            minMonth = mMinCalendar.get(Calendar.MONTH);
            minDay = mMinCalendar.get(Calendar.DAY_OF_MONTH);

            // Fields are compared from year down: a month or day is raised only when the higher
            // fields already equal the minimum's. With a minimum of month 5, day 20 of year Y,
            // picking year Y-1, month 8, day 3 gives year Y, month 8, day 3.
            if (year < minYear) {
                year = minYear;
            }
            if (year == minYear && month < minMonth) {
                month = minMonth;
            }
            if (year == minYear && month == minMonth && day < minDay) {
                day = minDay;
            }
        }

        if (mMaxCalendar != null) {
            maxYear = mMaxCalendar.get(Calendar.YEAR);
            maxMonth = mMaxCalendar.get(Calendar.MONTH);
            maxDay = mMaxCalendar.get(Calendar.DAY_OF_MONTH);

            // The same scheme, lowering values down to the maximum.
            if (year > maxYear) {
                year = maxYear;
            }
            if (year == maxYear && month > maxMonth) {
                month = maxMonth;
            }
            if (year == maxYear && month == maxMonth && day > maxDay) {
                day = maxDay;
            }
        }
        // Re-initialising keeps this as the listener, so later changes are clamped too.
        mDatePicker.init(year, month, day, this);
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.mDateSetListener = listener;
    }

    public void setCalendar(Calendar calendar) {
        this.mCalendar = calendar;
        int year = this.mCalendar.get(Calendar.YEAR);
        int month = this.mCalendar.get(Calendar.MONTH);
        int day = this.mCalendar.get(Calendar.DAY_OF_MONTH);
        mDatePicker.init(year, month, day, this);
    }

    public void setMinCalendar(Calendar calendar) {
        this.mMinCalendar = calendar;
        // The picker's limit is set one second before the given instant, while the calendar itself
        // is kept for the manual clamps.
        this.mDatePicker.setMinDate(this.mMinCalendar.getTimeInMillis() - 1000);
    }

    public void setMaxCalendar(Calendar calendar) {
        this.mMaxCalendar = calendar;
        this.mDatePicker.setMaxDate(this.mMaxCalendar.getTimeInMillis() - 1000);
    }
}
