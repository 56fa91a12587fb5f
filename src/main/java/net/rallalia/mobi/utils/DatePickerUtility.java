package net.rallalia.mobi.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 *  Utility class to display Date Picker dialog
 *
 */
public class DatePickerUtility {

    public int pYear;
    public int pMonth;
    public int pDay;
    static final int DATE_DIALOG_ID = 0;
    private Context mContext;
    private int year;
    private int month;
    private int day;
    public TextView mSetDateTextView;

    /**
     * Listener that writes into the TextView this utility was constructed with. Each picker has its
     * own target and remembered date.
     */
    private DatePickerDialog.OnDateSetListener datePickerListener
            = new DatePickerDialog.OnDateSetListener() {
        // when dialog box is closed, below method will be called.
        public void onDateSet(DatePicker view, int selectedYear,
                              int selectedMonth, int selectedDay) {
            year = selectedYear;
            month = selectedMonth;
            day = selectedDay;
            Calendar cal = Calendar.getInstance();
            cal.set(year, month, day);
            // set selected date into the textview as dd/MM/yyyy
            if(day <= 9 && ((month + 1) <= 9)) {
                mSetDateTextView.setText(new StringBuilder().append("0").append(day).append("/0")
                        .append((month + 1)).append("/").append(year).append(" "));

            } else if(day <= 9) {
                mSetDateTextView.setText(new StringBuilder().append("0").append(day).append("/")
                        .append((month + 1)).append("/").append(year).append(" "));

            } else if((month + 1) <= 9) {
                mSetDateTextView.setText(new StringBuilder().append(day).append("/0")
                        .append((month + 1)).append("/").append(year).append(" "));

            } else {
                mSetDateTextView.setText(new StringBuilder().append(day).append("/")
                        .append((month + 1)).append("/").append(year).append(" "));

            }
        }
    };

    public DatePickerUtility(Context context, TextView v) {
        mContext = context;

        try {
            // The text is read as the listener writes it, dd/MM/yyyy with a trailing space, so
            // "15/04/2024 " gives day 15, month index 3. Empty, short or non-numeric text throws
            // and falls back to today.
            String date = v.getText().toString().trim();
            String[] dateArr = date.split("/");
            pYear = Integer.parseInt(dateArr[2]);
            pMonth = Integer.parseInt(dateArr[1]) - 1;
            pDay = Integer.parseInt(dateArr[0]);
        } catch (Exception e) {
            // Get current date by calender
            final Calendar cal = Calendar.getInstance();
            pYear = cal.get(Calendar.YEAR);
            pMonth = cal.get(Calendar.MONTH);
            pDay = cal.get(Calendar.DAY_OF_MONTH);
        }
        // The dialog first opens on the parsed or current date.
        year = pYear;
        month = pMonth;
        day = pDay;

        mSetDateTextView = v;
    }

    // updates the date we display in the TextView
    public void updateDisplay() {
        // No zero padding here: 5 March 2024 shows as 2024-3-5, unlike the dd/MM/yyyy text from
        // datePickerListener.
        final StringBuilder sb = new StringBuilder();
        sb.append(pYear).append("-");
        sb.append((pMonth + 1)).append("-");
        sb.append(pDay);
        mSetDateTextView.setText(sb.toString());

    }

    /**
     * Only DATE_DIALOG_ID builds a dialog; any other id returns null. The dialog opens on the
     * year, month and day last set through datePickerListener, or else parsed in the constructor.
     */
    public Dialog onCreateDialog(int id) {

        final DatePickerDialog _date;

        switch (id) {
            case DATE_DIALOG_ID:
                // set date picker to the last selected date
                _date = new DatePickerDialog(mContext, datePickerListener
                        , year, month, day) {

                    // Any move to a date before today snaps the picker back to today. The checks
                    // run in turn on the year, then the month within the same year, then the day
                    // within the same month.
                    @Override
                    public void onDateChanged(DatePicker view, int changedyear, int monthOfYear, int dayOfMonth) {
                        // If the DatePicker moves to a date before today,
                        // the picker is reverted to the current date.
                        Calendar c = Calendar.getInstance();
                        final int _year = c.get(Calendar.YEAR);
                        final int _month = c.get(Calendar.MONTH);
                        final int _day = c.get(Calendar.DAY_OF_MONTH);
                        if (changedyear < _year)
                            view.updateDate(_year, _month, _day);

                        if (monthOfYear < _month && changedyear == _year )
                            view.updateDate(_year, _month, _day);

                        if (dayOfMonth < _day && changedyear == _year && monthOfYear == _month)
                            view.updateDate(_year, _month, _day);
                    }
                };
                _date.setTitle("Choose Event Date");
                break;
            default:
                _date = null;
                break;
        }

        return _date;
    }

    /**
     * Instance listener, separate from datePickerListener. It writes only the p fields and the
     * TextView.
     */
    public DatePickerDialog.OnDateSetListener pDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    pYear = year;
                    pMonth = monthOfYear;
                    pDay = dayOfMonth;
                    updateDisplay();
                }
            };
}
