/*
 * Supplies the Cast framework's configuration: getCastOptions builds options carrying only a
 * receiver application id, and getAdditionalSessionProviders registers no extra session providers.
 */
package nl.zenrimex.app;

import timber.log.Timber;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {
        // Logs each time the framework asks for options.
        Timber.d("getCastOptions");
        return new CastOptions.Builder()
                .setReceiverApplicationId("CAST_RECEIVER_APP_ID")
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
