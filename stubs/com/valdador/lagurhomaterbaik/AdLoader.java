// Stand-in for the ad service, which is not rebuilt: it shows no ad.
package com.valdador.lagurhomaterbaik;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
        // Nothing to reset: no ad is ever loaded.
    }
}
