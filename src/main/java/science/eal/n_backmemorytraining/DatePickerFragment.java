package science.eal.n_backmemorytraining;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.Button;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * day, month and year persist in this instance, so the last chosen date is preselected when the
 * picker is shown again.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private int day;
    private int month;
    private int year;


    private String birthDate;

    public String getBirthDate() {
        return birthDate;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // A year of 0 is taken as "no date chosen yet", and the picker then starts at today. The
        // month can't tell this, because January is 0.
        if (year == 0) {

            //0.0 Variable declaration------
            SimpleDateFormat date;

            String dateString;
            //------------------------------

            //1. If no date selected grab today's date
            date = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
            dateString = date.format(new Date());

            //DatePickerDialog expects a zero-based month
            month = Integer.parseInt(dateString.substring(3, 5)) - 1;
            day = Integer.parseInt(dateString.substring(0, 2));
            year = Integer.parseInt(dateString.substring(6, 10));
            //-------
        }

        //2. Create and return a new instance of DatePickerDialog with the current date selection
        return new DatePickerDialog(getActivity(), this, year, month, day);
    }

    //----------------------------------------------------------------------------------------------
    //3. When date is set in the DatePickerDialog in (2.)
    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        //3.1 Grab the values chosen by the user
        this.month = month;
        this.day = day;
        this.year = year;

        //3.2 zero-pad the chosen month and day to 2 digits and the year to 4 digits
        String monthPrint = String.format(Locale.US, "%02d", this.month+1);

        String dayPrint = String.format(Locale.US, "%02d", this.day);

        String yearPrint = String.format(Locale.US, "%04d", this.year);

        // The result has the form MM/dd/yyyy. For example, month 0 and day 5 give the prefix
        // "01/05/", and the year is padded to four digits.
        birthDate = monthPrint + "/" + dayPrint + "/" + yearPrint;

        //3.3 Set the text on the datePicker Button to be the chosen date
        Button button = getActivity().findViewById(R.id.birthDatePicker);
        button.setText(birthDate);
    }

}
