/*
 * Lets the user choose a duration in hours and minutes and stores it in SharedPreferences
 * "localPreferences" under timerHours and timerMinutes. onCreate sets up two NumberPickers whose
 * values are 1-based indexes into the string arrays, restores the saved choice and wires the
 * buttons. Save writes the chosen numbers and finishes with RESULT_OK; reset writes zeros and
 * finishes with RESULT_CANCELED. updateSummary turns the current picker values into a readable
 * text.
 */
package nl.zenrimex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

import app.radio.IdRes;
import app.radio.LayoutRes;
import app.radio.StringRes;

public class SlaapTimerActivity extends AppCompatActivity {
    /**
     * Picker value v displays hourValues[v - 1], so value 1 means 0 hours and value 7 means 6
     * hours.
     */
    private final String[] hourValues = { "0", "1", "2", "3", "4", "5", "6"};
    /**
     * Minutes in 5-minute steps; picker value 4 maps to index 3, which is 15 minutes.
     */
    private final String[] minuteValues = { "0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55"};
    private TextView summaryText;
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;        

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.layoutSettings);

        hourPicker = findViewById(IdRes.seekVolume);
        minutePicker = findViewById(IdRes.checkboxAutoplay);
        summaryText = findViewById(IdRes.containerList);
        Button resetButton = findViewById(IdRes.textTitle);
        Button saveButton = findViewById(IdRes.editSearch);

        // Minimum 1 and maximum equal to the array length keep every picker value a valid index
        // after subtracting one.
        hourPicker.setMinValue(1);
        hourPicker.setMaxValue(hourValues.length);
        hourPicker.setDisplayedValues(hourValues);
        hourPicker.setWrapSelectorWheel(true);

        minutePicker.setMinValue(1);
        minutePicker.setMaxValue(minuteValues.length);
        minutePicker.setDisplayedValues(minuteValues);
        minutePicker.setWrapSelectorWheel(true);

        // Read Prefs
        SharedPreferences prefs = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
        int timerHours = prefs.getInt("timerHours",0);
        int timerMinutes = prefs.getInt("timerMinutes",0);

        // Set Timer defaults
        for (int i = 0; i< hourValues.length; i++)
        {
            if (Integer.parseInt(hourValues[i]) == timerHours) hourPicker.setValue(i+1);
        }
        Timber.d("PREF = %s",timerMinutes);
        for (int i = 0; i< minuteValues.length; i++)
        {
            if (Integer.parseInt(minuteValues[i]) == timerMinutes) minutePicker.setValue(i+1);
        }
        // The summary is rebuilt only on picker changes, so the restored values set above do not
        // fill it in.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateSummary();
            }
        });

        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateSummary();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("timerButtonClicked ");

                SharedPreferences prefs = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // Resetting stores zero for both fields, which matches the first entry of each
                // array on the next open.
                editor.putInt("timerHours", 0);
                editor.putInt("timerMinutes", 0);
                editor.apply();
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Timber.d("timerButtonClicked");

                // Subtracting one maps the 1-based picker value back to its array index, e.g.
                // value 3 gives "2", parsed to 2 hours.
                int hours = Integer.parseInt(hourValues[hourPicker.getValue() - 1]);
                int minutes = Integer.parseInt(minuteValues[minutePicker.getValue() - 1]);

                SharedPreferences prefs = getSharedPreferences("localPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("timerHours", hours);
                editor.putInt("timerMinutes", minutes);
                editor.apply();

                Timber.d("timerButtonClicked H = %s, M = %s",hours,minutes);
                
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * A picker value above 1 means a non-zero entry is chosen, and only those parts appear in the
     * text.
     */
    public void updateSummary() {
        String hour =  hourValues[hourPicker.getValue() - 1];
        String minute = minuteValues[minutePicker.getValue() - 1];

        // Example: hour value 3 and minute value 4 give "2 " plus the hour label, then " en 15 "
        // plus the minute label; with only minutes the text starts at the minutes, and with both
        // at their first entry it is empty.
        String text =
                String.format("%s%s",
                        (hourPicker.getValue() > 1) ? hour + " " + getString(StringRes.labelClose) + "" : "",
                        (minutePicker.getValue() > 1) ? ( (hourPicker.getValue() > 1) ? " en " + minute + " " + getString(StringRes.labelShare) : minute + " " + getString(StringRes.labelShare)) : ""

        );
        
        summaryText.setText(text);
    }
}
