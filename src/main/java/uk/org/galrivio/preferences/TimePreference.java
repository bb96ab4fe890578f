/*
 * Edits a time of day in a preference dialog and stores it as epoch milliseconds. A TimePicker
 * built in onCreateDialogView is loaded from the calendar when the dialog binds. On OK, the chosen
 * hour and minute, with seconds set to zero, replace the calendar only if the change listener
 * accepts them, and are then persisted as a long. onSetInitialValue fills the calendar from the
 * stored value, the XML default string or the current time. The summary shows the value in the
 * default locale's time format.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import uk.org.galrivio.player.StringIds;

public class TimePreference extends DialogPreference {
    private Calendar calendar;
    private TimePicker picker = null;

    public TimePreference(Context ctxt) {
        // Passes null attributes, so both constructors share the same button and calendar setup.
        this(ctxt, null);
    }

    @Override
    public CharSequence getSummary() {
        if (calendar == null)
            return null;
        return DateFormat.getTimeInstance().format(
                new Date(calendar.getTimeInMillis()));
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        // picker is set by onCreateDialogView, which the dialog calls before binding, so it is
        // non-null here.
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        return (picker);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Works on a clone so the stored calendar stays unchanged if the listener rejects the
            // value; the date part is carried over from the current value.
            Calendar chosen = (Calendar) calendar.clone();
            chosen.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
            chosen.set(Calendar.MINUTE, picker.getCurrentMinute());
            chosen.set(Calendar.SECOND, 0);

            // The value is kept, shown and persisted only if the change listener accepts it.
            if (callChangeListener(chosen.getTimeInMillis())) {
                calendar = chosen;
                setSummary(getSummary());
                persistLong(calendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default comes back as a string, which is why onSetInitialValue casts
        // defaultValue to String and parses it as a long.
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        if (restoreValue) {
            if (defaultValue == null) {

                long l;
                // the persisted value may be stored as a string instead of a long
                try {
                    l = getPersistedLong(System.currentTimeMillis());
                } catch (ClassCastException e) {
                    try {
                        // A missing key falls back to the current time as text, so the parse below
                        // yields now; non-numeric text also ends at now through the inner catch.
                        String persisted = getPreferenceManager().getSharedPreferences().getString(this.getKey(), System.currentTimeMillis() + "");
                        l = Long.parseLong(persisted);
                    } catch (NumberFormatException e2) {
                        l = System.currentTimeMillis();
                    }
                }

                calendar.setTimeInMillis(l);
            } else {
                // The persisted string, or the default when nothing is stored, must hold decimal
                // milliseconds for this parse to succeed.
                calendar.setTimeInMillis(Long.parseLong(getPersistedString((String) defaultValue)));
            }
        } else {
            if (defaultValue == null) {
                calendar.setTimeInMillis(System.currentTimeMillis());
            } else {
                calendar.setTimeInMillis(Long.parseLong((String) defaultValue));
            }
        }
        setSummary(getSummary());
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        super(ctxt, attrs);
        setPositiveButtonText(StringIds.positiveButtonText);
        setNegativeButtonText(StringIds.negativeButtonText);

        // The calendar is created here, so the callbacks above can use it without a null check; it
        // starts at the current time.
        calendar = new GregorianCalendar();
    }
}
