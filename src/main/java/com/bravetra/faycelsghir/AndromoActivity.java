package com.bravetra.faycelsghir;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the screens. {@code onCreate} has the screen set its content view through the no-arg
 * {@code setContentView()} hook, then makes the layout's toolbar (themed by the theme's
 * {@code toolbar_theme} attribute) the action bar when {@code isToolbarEnabled()}, with an Up
 * arrow when the screen is a detail screen or its parent is reachable. After the screen's own
 * {@code onCreate}, {@code onToolbarSwatchReady} gets the toolbar's colour, and a moment later
 * {@code onDelayedAdLoad} lets the screen load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Ads load this long after the screen is created, so its content shows first. */
    private static final long AD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {

        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Sets the screen's layout, which holds the toolbar {@code R.id.toolbar}.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the status bar takes the toolbar's colour.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens that Up may lead to, the first declared one winning.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen goes Up by closing, back to the screen that opened it.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * {@code swatchColor} is the toolbar's colour and {@code titleColor} the colour for text and
     * controls on it; -1 where a colour is not known, so that it comes from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
                toolbar = null;
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            int swatchColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            if (swatchColor != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(swatchColor);
            }
            onToolbarSwatchReady(swatchColor, -1);
        }
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Called once, a moment after the screen was created; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes the screen's {@code onCreateOptionsMenu(Menu)} after it inflated its items with
     * {@code inflater}. With {@code tintIcons}, their icons take the toolbar theme's control
     * colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintIcons && themeRes != 0) {
            int color = ThemeUtils.getControlColor(ThemeUtils.getThemeStyle(this, themeRes));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up closes a detail screen, and otherwise opens the parent screen over the ones above it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        String parent = isDetailActivity() ? null : new ActivityHelper().getParent(this);
        if (parent != null) {
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /**
     * Finds where Up leads from a screen.
     */
    public static class ActivityHelper {

        /**
         * The first of the screen's parent class names that this app declares as an activity
         * (other than the screen itself), or null.
         */
        String getParent(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app; try the next one
                    }
                }
            }
            return null;
        }

        /**
         * Whether Up can lead to a parent screen. Only the "material" navigation style, the one
         * with the toolbar's Up arrow, leads to one.
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && getParent(activity) != null;
        }
    }
}
