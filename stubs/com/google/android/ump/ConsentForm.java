// Stand-in for the User Messaging Platform's ConsentForm: a local stand-in; showing it records consent as obtained.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {
    void show(Activity activity, ConsentFormDismissListener listener);

    interface ConsentFormDismissListener {
        void onConsentFormDismissed(FormError formError);
    }
}
