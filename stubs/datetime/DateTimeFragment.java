// Stand-in for the date-and-time picker dialog library (not served here): a date and a time picker
// in one dialog, kept at or after the minimum date; OK and cancel hand the picked date to the
// listener. Only the members the app calls.
package datetime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class DateTimeFragment extends DialogFragment {
    public interface Listener {
        void onDateSet(Date date);
        void onDateCanceled(Date date);
    }

    private String title, ok, cancel;
    private boolean use24HourFormat;
    private Date initialDate = new Date(), minDate;
    private Listener listener;

    public static DateTimeFragment newInstance(String title, String ok, String cancel) {
        DateTimeFragment fragment = new DateTimeFragment();
        fragment.title = title;
        fragment.ok = ok;
        fragment.cancel = cancel;
        return fragment;
    }

    /** Opens on the date; nothing else to prepare here. */
    public void prepare() { }

    public void setUse24HourFormat(boolean use24HourFormat) { this.use24HourFormat = use24HourFormat; }
    public void setInitialDate(Date date) { initialDate = date; }
    public void setMinDate(Date date) { minDate = date; }
    public void setListener(Listener listener) { this.listener = listener; }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(initialDate);
        DatePicker date = new DatePicker(requireContext());
        date.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (minDate != null) date.setMinDate(minDate.getTime());
        TimePicker time = new TimePicker(requireContext());
        time.setIs24HourView(use24HourFormat);
        time.setHour(calendar.get(Calendar.HOUR_OF_DAY));
        time.setMinute(calendar.get(Calendar.MINUTE));
        LinearLayout column = new LinearLayout(requireContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.addView(date);
        column.addView(time);
        return new AlertDialog.Builder(requireContext()).setTitle(title).setView(column)
            .setPositiveButton(ok, (d, w) -> {
                Calendar picked = Calendar.getInstance();
                picked.set(date.getYear(), date.getMonth(), date.getDayOfMonth(), time.getHour(), time.getMinute(), 0);
                if (listener != null) listener.onDateSet(picked.getTime());
            })
            .setNegativeButton(cancel, (d, w) -> { if (listener != null) listener.onDateCanceled(initialDate); })
            .create();
    }
}
