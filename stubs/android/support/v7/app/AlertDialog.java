// Stand-in for the Android Support Library's v7 AlertDialog: only the Builder members this app
// calls; it builds a framework android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class AlertDialog {

    private AlertDialog() {
    }

    /** The builder's settings, under the field names the app uses. */
    public static class Params {
        /** The context. */
        public final Context a;
        /** Title. */
        public CharSequence f;
        /** Negative button text; the button is shown only when set. */
        public CharSequence l;
        /** Negative button listener. */
        public DialogInterface.OnClickListener n;
        public CharSequence message;
        public CharSequence positiveText;
        public DialogInterface.OnClickListener positiveListener;
        public View view;
        public DialogInterface.OnCancelListener onCancelListener;

        Params(Context context) {
            a = context;
        }
    }

    public static class Builder {

        public final Params a;

        public Builder(Context context) {
            a = new Params(context);
        }

        public Builder setView(View view) {
            a.view = view;
            return this;
        }

        /** Positive button labelled with android.R.string.ok. */
        public Builder a(DialogInterface.OnClickListener listener) {
            a.positiveText = a.a.getText(android.R.string.ok);
            a.positiveListener = listener;
            return this;
        }

        /** Message. */
        public Builder b(CharSequence message) {
            a.message = message;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            a.onCancelListener = listener;
            return this;
        }

        /** create. */
        public android.app.AlertDialog a() {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(a.a)
                    .setTitle(a.f)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setOnCancelListener(a.onCancelListener);
            if (a.positiveText != null) {
                builder.setPositiveButton(a.positiveText, a.positiveListener);
            }
            if (a.l != null) {
                builder.setNegativeButton(a.l, a.n);
            }
            return builder.create();
        }
    }
}
