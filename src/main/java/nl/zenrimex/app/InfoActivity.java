/*
 * Shows a screen that hosts one framework fragment whose button opens an e-mail draft. onCreate
 * sets the layout and places the fragment into its container on first creation only. The fragment
 * builds a device-info text and sends it through an ACTION_SEND intent restricted to mail
 * handlers. The menu handlers inflate nothing and consume only the search item.
 */
package nl.zenrimex.app;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import timber.log.Timber;

import app.radio.IdRes;
import app.radio.LayoutRes;
import app.radio.StringRes;

public class InfoActivity
        extends AppCompatActivity {

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.layoutPlayer);
        // On recreation the fragment manager restores the fragment itself, so adding it only when
        // there is no saved state avoids a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = new AboutFragment();
            getFragmentManager().beginTransaction()
                    .add(IdRes.imageCover, fragment)
                    .commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items, so the menu is shown but holds nothing from
        // this activity.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes the search item with no action; every other item falls through to the default
        // handling.
        if (item.getItemId() == IdRes.menuSearch) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragment with a button that opens an e-mail with device info.
     */
    public static class AboutFragment extends Fragment {

        /**
         * Inflates without attaching, because the fragment manager adds the returned view to the
         * container itself.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
           View rootView = inflater.inflate(LayoutRes.layoutDialog, container, false);

            // The view with this id must be a Button, or the assignment throws ClassCastException.
            Button myButton = rootView.findViewById(IdRes.switchEnable);
            myButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.i("onClick");
                    // Leading blank lines and a separator put the device info below the space
                    // where the user types the message.
                    String text = "\n\n\n--------------------------------------";
                    try {

                        // device info
                        text = text+"\n"+getResources().getString(StringRes.labelNext);
                        text += "\nradio.example App: 7.2 (50)";
                        text += "\nAndroid:"+ Build.VERSION.RELEASE;
                        text += "\nAPI Level: "+Build.VERSION.SDK_INT;
                        text += "\nModel: "+Build.MODEL+" ("+Build.PRODUCT+")";
                        text += "\n--------------------------------------";
                    }catch (NoSuchFieldError e)
                    {
                        // If a Build field is absent at runtime, the text built so far is logged
                        // and the e-mail still opens with that partial text.
                        Timber.i("NoSuchFieldError %s",text);
                    }
                    // The selector limits the choice of apps to those handling mailto: links,
                    // while the ACTION_SEND intent below carries the recipient, subject and body
                    // extras.
                    Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));

                    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    // The recipient is read from a string resource and passed as a one-element
                    // array, as EXTRA_EMAIL expects.
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(StringRes.labelStop)});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringRes.labelPrevious));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, text);
                    emailIntent.setSelector( selectorIntent );

                    try {
                        // With no matching app the error is only logged; the user sees no message.
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                        Timber.e(e);
                    }
                }
            });
            return rootView;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }
    }
}
