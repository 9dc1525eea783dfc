// Stand-in for the User Messaging Platform's ConsentInformation: a local stand-in whose status lives in SharedPreferences.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
    interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    int getConsentStatus();

    boolean isConsentFormAvailable();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            ConsentInfoSuccessListener success, ConsentInfoFailureListener failure);

    interface ConsentInfoSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface ConsentInfoFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
