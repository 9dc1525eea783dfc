// Stand-in for the User Messaging Platform entry point: a local stand-in with no consent server. Status starts
// REQUIRED in the app's SharedPreferences ("consent_stand_in"), the form is always available, and showing it
// records OBTAINED.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class UserMessagingPlatform {
    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StandInConsentInformation(StandInConsentStore.prefs(context));
    }

    public static void loadConsentForm(Context context, ConsentFormLoadSuccessListener success,
            ConsentFormLoadFailureListener failure) {
        // Calls success at once and never failure; the real library loads the form over the
        // network and may fail.
        success.onConsentFormLoadSuccess(new StandInConsentForm(StandInConsentStore.prefs(context)));
    }

    public interface ConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface ConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }
}

final class StandInConsentStore {
    static final String PREFS_NAME = "consent_stand_in";
    static final String KEY_STATUS = "consentStatus";

    private StandInConsentStore() {
    }

    static SharedPreferences prefs(Context context) {
        Context app = context.getApplicationContext();
        return (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

final class StandInConsentInformation implements ConsentInformation {
    private final SharedPreferences prefs;

    StandInConsentInformation(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public int getConsentStatus() {
        return prefs.getInt(StandInConsentStore.KEY_STATUS, ConsentStatus.REQUIRED);
    }

    @Override
    public boolean isConsentFormAvailable() {
        return true;
    }

    @Override
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            ConsentInfoSuccessListener success, ConsentInfoFailureListener failure) {
        success.onConsentInfoUpdateSuccess();
    }
}

final class StandInConsentForm implements ConsentForm {
    private final SharedPreferences prefs;

    StandInConsentForm(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void show(Activity activity, ConsentFormDismissListener listener) {
        // Records OBTAINED with no form shown; the real form sets the status from the user's
        // choice.
        prefs.edit().putInt(StandInConsentStore.KEY_STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply();
        listener.onConsentFormDismissed(null);
    }
}
