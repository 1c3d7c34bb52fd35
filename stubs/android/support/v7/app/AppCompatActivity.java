// Stand-in for the Android Support Library's AppCompatActivity: only the members this app calls.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    /** Hands the framework's retain call on to onRetainCustomNonConfigurationInstance(). */
    @Override
    @SuppressWarnings("deprecation")
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
