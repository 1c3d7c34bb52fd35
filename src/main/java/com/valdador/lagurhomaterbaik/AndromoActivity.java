package com.valdador.lagurhomaterbaik;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's activities: sets the content view, the toolbar as the action bar and hands
 * the toolbar's colours to the subclass.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an optional feature is turned on by a "feature_NAME" bool resource.
     */
    public static class FeatureChecker {
        public boolean isFeatureEnabled(Context context, String feature) {
            // A missing resource gives id 0, so a feature with no "feature_NAME" bool counts as
            // off rather than throwing.
            int id = context.getResources().getIdentifier("feature_" + feature, "bool",
                    context.getPackageName());
            return id != 0 && context.getResources().getBoolean(id);
        }
    }

    private Toolbar toolbar;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the views exist, with the toolbar's background colour (-1 when it has none)
     * and the colour of its title, for controls drawn in the toolbar's style.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int controlsColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(this);
        setContentView();
        if (isToolbarEnabled()) {
            // The toolbar is looked up only when the subclass enables it. A layout without
            // R.id.toolbar leaves it null, and every later use checks for null.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour. A gradient, image or missing
            // background gives -1.
            int backgroundColor = background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1;
            // This runs only when there is a toolbar, so the subclass gets no swatch call without
            // one.
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTextColor(toolbar.getContext().getTheme()));
        }
        // Ads are loaded again once the activity is up, after its first layout.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Sets both the window title and the toolbar title, because the toolbar may be null.
     */
    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        }
    }

    /**
     * Ends the creation of the options menu that the subclass has inflated.
     *
     * @param hasCommonItems whether the app's common menu items are added; this app has none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasCommonItems) {
        // The inflater and hasCommonItems are ignored; only the base class's result is returned.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called after the first layout, when a delayed ad can be loaded.
     */
    public void onDelayedAdLoad() {
    }
}
