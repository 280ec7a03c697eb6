// Stand-in for the month-picker library (not served here): a dialog with a month and a year wheel
// between the builder's bounds; OK hands the pick to the listener. Only the members the app calls.
package com.whiteelephant.monthpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class MonthPickerDialog {
    public interface OnDateSetListener { void onDateSet(int selectedMonth, int selectedYear); }

    private final AlertDialog dialog;

    private MonthPickerDialog(AlertDialog dialog) { this.dialog = dialog; }

    public void show() { dialog.show(); }

    public static class Builder {
        private final Context context;
        private final OnDateSetListener listener;
        private int month, year, minMonth = 0, maxMonth = 11, minYear = 1970, maxYear = 2099;
        private boolean yearOnly;

        public Builder(Context context, OnDateSetListener listener, int year, int month) {
            this.context = context; this.listener = listener; this.year = year; this.month = month;
        }

        public Builder setActivatedMonth(int month) { this.month = month; return this; }
        public Builder setActivatedYear(int year) { this.year = year; return this; }
        public Builder setMinMonth(int month) { minMonth = month; return this; }
        public Builder setMaxMonth(int month) { maxMonth = month; return this; }
        public Builder setMinYear(int year) { minYear = year; return this; }
        public Builder setMaxYear(int year) { maxYear = year; return this; }
        public Builder showYearOnly() { yearOnly = true; return this; }

        public MonthPickerDialog build() {
            NumberPicker months = wheel(minMonth, maxMonth, month);
            NumberPicker years = wheel(minYear, maxYear, year);
            LinearLayout row = new LinearLayout(context);
            if (!yearOnly) row.addView(months);
            row.addView(years);
            return new MonthPickerDialog(new AlertDialog.Builder(context).setView(row)
                .setPositiveButton(android.R.string.ok, (d, w) -> listener.onDateSet(months.getValue(), years.getValue()))
                .setNegativeButton(android.R.string.cancel, null).create());
        }

        private NumberPicker wheel(int min, int max, int value) {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(min);
            picker.setMaxValue(Math.max(min, max));
            picker.setValue(Math.min(Math.max(value, min), max));
            return picker;
        }
    }
}
