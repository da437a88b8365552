// Stand-in for the CalendarView library (com.haibin.calendarview), written for this project from its callers.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A month grid (weekday header, then six rows of seven days, weeks starting on Sunday) in
 * multi-select mode: the multi-selected days are drawn on a coloured rounded square, today's number is
 * bold. Months are 1-12. Paging (scrollToPre / scrollToNext / scrollToCurrent) stays within the
 * range and reports each month change. Tapping a day in the shown month selects or unselects it.
 */
public class CalendarView extends LinearLayout {

    /** Called when a tapped day is selected or unselected, out of range, or over the limit. */
    public interface OnCalendarMultiSelectListener {
        void onCalendarMultiSelectOutOfRange(Calendar calendar);

        void onMultiSelectOutOfSize(Calendar calendar, int maxSize);

        void onCalendarMultiSelect(Calendar calendar, int curSize, int maxSize);
    }

    /** Called with the newly shown year and month (1-12). */
    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private static final String[] WEEK_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    private static final int ROWS = 6;
    private static final int SELECTED_COLOR = Color.rgb(0xFF, 0x8A, 0x00);
    private static final int TEXT_COLOR = Color.rgb(0x33, 0x33, 0x33);
    private static final int WEEK_COLOR = Color.rgb(0x99, 0x99, 0x99);
    private static final int OUT_OF_RANGE_COLOR = Color.rgb(0xCC, 0xCC, 0xCC);

    private final TextView[] cells = new TextView[ROWS * 7];
    private final List<Calendar> selected = new ArrayList<>();

    private OnCalendarMultiSelectListener multiSelectListener;
    private OnMonthChangeListener monthChangeListener;
    private int maxMultiSelectSize = Integer.MAX_VALUE;

    // Range as yyyymmdd numbers.
    private int minDate = 19000101;
    private int maxDate = 20991231;

    private int shownYear;
    private int shownMonth;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        // XML attributes are ignored in this stub, and the view always works in multi-select mode
        // with fixed colours and sizes. The library reads its attributes, such as select mode,
        // week start and colours, and reports multi-select taps only once multi-select mode is
        // set.
        super(context, attrs);
        setOrientation(VERTICAL);
        shownYear = getCurYear();
        shownMonth = getCurMonth();
        buildGrid();
        render();
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    public void setOnCalendarMultiSelectListener(OnCalendarMultiSelectListener listener) {
        this.multiSelectListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        this.monthChangeListener = listener;
    }

    public void setMaxMultiSelectSize(int maxMultiSelectSize) {
        this.maxMultiSelectSize = maxMultiSelectSize;
    }

    /** Days outside minYear-minMonth-minDay .. maxYear-maxMonth-maxDay can't be selected or paged to. */
    public void setRange(int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
        minDate = key(minYear, minMonth, minDay);
        maxDate = key(maxYear, maxMonth, maxDay);
        int shown = shownYear * 12 + shownMonth - 1;
        int first = minYear * 12 + minMonth - 1;
        int last = maxYear * 12 + maxMonth - 1;
        if (shown < first) {
            show(minYear, minMonth);
        } else if (shown > last) {
            show(maxYear, maxMonth);
        } else {
            render();
        }
    }

    public void scrollToCurrent() {
        int target = clampMonthIndex(getCurYear() * 12 + getCurMonth() - 1);
        show(target / 12, target % 12 + 1);
    }

    public void scrollToPre() {
        int index = shownYear * 12 + shownMonth - 1 - 1;
        if (index >= minDate / 10000 * 12 + minDate / 100 % 100 - 1) {
            show(index / 12, index % 12 + 1);
        }
    }

    public void scrollToNext() {
        int index = shownYear * 12 + shownMonth - 1 + 1;
        if (index <= maxDate / 10000 * 12 + maxDate / 100 % 100 - 1) {
            show(index / 12, index % 12 + 1);
        }
    }

    public void clearMultiSelect() {
        selected.clear();
        render();
    }

    public void putMultiSelect(Calendar... calendars) {
        if (calendars != null) {
            for (Calendar calendar : calendars) {
                if (calendar != null && !selected.contains(calendar)) {
                    selected.add(copy(calendar));
                }
            }
        }
        render();
    }

    private int clampMonthIndex(int index) {
        int first = minDate / 10000 * 12 + minDate / 100 % 100 - 1;
        int last = maxDate / 10000 * 12 + maxDate / 100 % 100 - 1;
        return Math.max(first, Math.min(last, index));
    }

    private void show(int year, int month) {
        boolean changed = year != shownYear || month != shownMonth;
        shownYear = year;
        shownMonth = month;
        render();
        if (changed && monthChangeListener != null) {
            monthChangeListener.onMonthChange(year, month);
        }
    }

    private void buildGrid() {
        Context context = getContext();
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        for (String name : WEEK_NAMES) {
            TextView tv = new TextView(context);
            tv.setText(name);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(WEEK_COLOR);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            header.addView(tv, new LayoutParams(0, dp(32), 1f));
        }
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        for (int row = 0; row < ROWS; row++) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (int col = 0; col < 7; col++) {
                final TextView tv = new TextView(context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = v.getTag();
                        if (tag instanceof Calendar) {
                            onDayTapped((Calendar) tag);
                        }
                    }
                });
                LayoutParams lp = new LayoutParams(0, dp(40), 1f);
                line.addView(tv, lp);
                cells[row * 7 + col] = tv;
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /** Fills the cells for the shown month. */
    private void render() {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(shownYear, shownMonth - 1, 1);
        int offset = c.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = c.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        int today = key(getCurYear(), getCurMonth(), getCurDay());
        for (int i = 0; i < cells.length; i++) {
            TextView tv = cells[i];
            int day = i - offset + 1;
            if (day < 1 || day > days) {
                tv.setText("");
                tv.setTag(null);
                tv.setBackground(null);
                tv.setClickable(false);
                continue;
            }
            Calendar calendar = new Calendar();
            calendar.setYear(shownYear);
            calendar.setMonth(shownMonth);
            calendar.setDay(day);
            int k = key(shownYear, shownMonth, day);
            boolean isSelected = selected.contains(calendar);
            tv.setText(String.valueOf(day));
            tv.setTag(calendar);
            tv.setClickable(true);
            tv.setTypeface(null, k == today ? Typeface.BOLD : Typeface.NORMAL);
            if (isSelected) {
                GradientDrawable mark = new GradientDrawable();
                mark.setCornerRadius(dp(8));
                mark.setColor(SELECTED_COLOR);
                tv.setBackground(new InsetDrawable(mark, dp(4)));
                tv.setTextColor(Color.WHITE);
            } else {
                tv.setBackground(null);
                tv.setTextColor(k < minDate || k > maxDate ? OUT_OF_RANGE_COLOR : TEXT_COLOR);
            }
        }
    }

    private void onDayTapped(Calendar calendar) {
        int k = key(calendar.getYear(), calendar.getMonth(), calendar.getDay());
        if (k < minDate || k > maxDate) {
            if (multiSelectListener != null) {
                multiSelectListener.onCalendarMultiSelectOutOfRange(copy(calendar));
            }
            return;
        }
        if (selected.contains(calendar)) {
            selected.remove(calendar);
        } else {
            if (selected.size() >= maxMultiSelectSize) {
                if (multiSelectListener != null) {
                    multiSelectListener.onMultiSelectOutOfSize(copy(calendar), maxMultiSelectSize);
                }
                return;
            }
            selected.add(copy(calendar));
        }
        render();
        if (multiSelectListener != null) {
            multiSelectListener.onCalendarMultiSelect(copy(calendar), selected.size(), maxMultiSelectSize);
        }
    }

    private static Calendar copy(Calendar calendar) {
        Calendar c = new Calendar();
        c.setYear(calendar.getYear());
        c.setMonth(calendar.getMonth());
        c.setDay(calendar.getDay());
        return c;
    }

    private static int key(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
