/*
 * Tests the sleep timer activity's two pickers, its summary text and its save and reset buttons
 * against the "localPreferences" store, as well as the info activity. For the info activity they
 * check that it keeps a single AboutFragment across recreation and that it builds a feedback mail,
 * logging instead of crashing when no app can take the mail. Views are looked up through IdRes and
 * strings through R under the names as they stand.
 */
package nl.zenrimex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.radio.IdRes;
import radio.R;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerAndInfoTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("localPreferences", Context.MODE_PRIVATE);

    /** An ACTION_SEND e-mail, limited to mail apps, carrying the app version and the device's details. */
    static void assertDeviceMail(Intent mail, String address, String subject) {
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mailto: selector is what restricts the chooser to mail apps while the intent itself
        // stays ACTION_SEND.
        assertEquals("mailto:", mail.getSelector().getDataString());
        assertArrayEquals(new String[]{address}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(subject, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.contains("App: 7.2 (50)"));
        assertTrue(body.contains("\nAndroid:" + android.os.Build.VERSION.RELEASE));
        assertTrue(body.contains("\nAPI Level: " + android.os.Build.VERSION.SDK_INT));
        assertTrue(body.contains("\nModel: " + android.os.Build.MODEL));
    }

    @After
    public void uproot() {
        Timber.uprootAll();
    }

    /** Turns a picker to a value as a swipe does, so that its change listener hears of it. */
    private static void turn(NumberPicker picker, int value) {
        // Calls the private setter with notify set to true; the public setValue does not call the
        // change listener.
        ReflectionHelpers.callInstanceMethod(picker, "setValueInternal", ClassParameter.from(int.class, value),
                ClassParameter.from(boolean.class, true));
    }

    private SlaapTimerActivity timer() {
        // Stored before the activity is built, so the activity reads 2 hours and 10 minutes during
        // setup.
        prefs.edit().putInt("timerHours", 2).putInt("timerMinutes", 10).apply();
        return Robolectric.buildActivity(SlaapTimerActivity.class).setup().get();
    }

    @Test
    public void theTimerOpensAtTheStoredTimeSummarisesAndSaves() {
        SlaapTimerActivity activity = timer();
        NumberPicker hours = activity.findViewById(IdRes.seekVolume);
        NumberPicker minutes = activity.findViewById(IdRes.checkboxAutoplay);
        // Each picker sits one step above its stored value, with minutes counted in steps of five:
        // 2 h 10 min shows as 3 and 3.
        assertEquals(3, hours.getValue());
        assertEquals(3, minutes.getValue());
        // Minute picker 4 means 15 minutes, so the summary reads 2 hours and 15 minutes; hour
        // picker 1 then means 0 hours, and only the minutes are shown.
        turn(minutes, 4);
        TextView summary = activity.findViewById(IdRes.containerList);
        String hourWord = activity.getString(R.string.labelClose);
        String minuteWord = activity.getString(R.string.labelShare);
        assertEquals("2 " + hourWord + " en 15 " + minuteWord, summary.getText().toString());
        turn(hours, 1);
        assertEquals("15 " + minuteWord, summary.getText().toString());
        turn(hours, 2);
        turn(minutes, 1);
        // Hour picker 2 with minute picker 1 gives 1 hour and 0 minutes, and a zero part is left
        // out of the summary.
        assertEquals("1 " + hourWord, summary.getText().toString());
        activity.findViewById(IdRes.editSearch).performClick();
        // Saving stores the picker values converted back, 1 and 0, and finishes the activity with
        // RESULT_OK.
        assertEquals(1, prefs.getInt("timerHours", -1));
        assertEquals(0, prefs.getInt("timerMinutes", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetStoresZerosAndCancels() {
        SlaapTimerActivity activity = timer();
        // Reset stores zeros for both parts and finishes the activity with RESULT_CANCELED.
        activity.findViewById(IdRes.textTitle).performClick();
        assertEquals(0, prefs.getInt("timerHours", -1));
        assertEquals(0, prefs.getInt("timerMinutes", -1));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAboutScreenShowsItsFragmentOnceAndMailsFeedback() {
        ActivityController<InfoActivity> screen = Robolectric.buildActivity(InfoActivity.class).setup();
        // Recreating the activity must not add a second AboutFragment, so exactly one remains.
        screen.recreate();
        InfoActivity activity = screen.get();
        long about = activity.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof InfoActivity.AboutFragment).count();
        assertEquals(1, about);
        activity.findViewById(IdRes.switchEnable).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The recipient address and the subject come from the labelStop and labelPrevious strings.
        assertDeviceMail(mail, activity.getString(R.string.labelStop), activity.getString(R.string.labelPrevious));

        List<Throwable> logged = new ArrayList<>();
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                logged.add(t);
            }
        });
        // From here on, Robolectric throws ActivityNotFoundException for an intent that no
        // activity resolves, as a device with no mail app would.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(IdRes.switchEnable).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The activity catches the exception and passes it to Timber instead of starting anything,
        // so it is the last throwable logged.
        assertTrue(logged.get(logged.size() - 1) instanceof ActivityNotFoundException);
    }
}
