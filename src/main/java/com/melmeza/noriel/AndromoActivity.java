/*
 * Common base for the app's screens. onCreate sets the content through the subclass, then shows or
 * hides the action bar and turns on the up arrow when a parent screen can be found. After the
 * subclass's own onCreate, onPostCreate passes the theme's primary colour to onToolbarSwatchReady
 * and posts onDelayedAdLoad one second later; onDestroy withdraws that post. A tap on up goes
 * through navigateUp, which asks the nested NavigationHelper for the first class named by
 * getParentClassNamesArray that the package manager knows, and then starts that screen or just
 * closes. Subclasses change this behaviour by overriding the protected hooks.
 */
package com.melmeza.noriel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. {@link #onCreate} lets the screen set its content
 * ({@link #setContentView()}) and sets up the action bar (title, up button when a parent screen
 * is reachable). Once the screen has finished its own onCreate, the toolbar colour goes to
 * {@link #onToolbarSwatchReady(int, int)}, and a little later {@link #onDelayedAdLoad()} runs.
 * The up button leads to the first reachable parent named by
 * {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /**
     * The up-navigation style of the screens: the action bar's up arrow.
     */
    static final String NAVIGATION_STYLE_MATERIAL = "material";

    /**
     * Delay between the end of onCreate and {@link #onDelayedAdLoad()}, in milliseconds.
     */
    private static final long AD_LOAD_DELAY = 1000;

    /**
     * Created together with the activity, so it posts to the thread that builds activities, the
     * main thread.
     */
    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // The delay can outlast a closing screen, so a finishing screen skips the ad work.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * Finds out whether a screen's parent can be reached by up navigation.
     */
    public static class NavigationHelper {
        /**
         * @param activity        the screen
         * @param navigationStyle the up-navigation style the screen uses; only
         *                        {@code "material"} (the action bar's up arrow) offers up
         *                        navigation
         * @return true when the style offers up navigation and one of the parents named by
         * {@link AndromoActivity#getParentClassNamesArray()} is a screen of this app
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            // The style is checked first, so the package manager is queried only for the material
            // style.
            return NAVIGATION_STYLE_MATERIAL.equals(navigationStyle)
                    && findParent(activity) != null;
        }

        /**
         * @return the component of the first parent named by the screen that is declared in
         * the app and is not the screen itself, or null when there is none
         */
        static ComponentName findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            // An override may return null, which also means there is no parent.
            if (names == null) {
                return null;
            }
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            for (String className : names) {
                // A screen that names itself as parent is skipped, so up never restarts the same
                // screen.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName component = new ComponentName(packageName, className);
                try {
                    // This is only an existence test: the returned info is discarded, and an
                    // undeclared class throws NameNotFoundException, which is caught below.
                    // Example: for names {A, B}, where A is not declared and B is, the result is
                    // B's component.
                    pm.getActivityInfo(component, 0);
                    return component;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app: try the next name
                }
            }
            return null;
        }
    }

    /**
     * Shared by all screens; it keeps no state, so one instance serves every call.
     */
    private static final NavigationHelper navigation = new NavigationHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before the action bar is set up, so the subclass's content is in place by the
        // time its own onCreate continues after super.onCreate.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Null under a theme without an action bar; the setup below is then skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setTitle(getTitle());
                // The up arrow appears only when isParentReachable finds a declared parent;
                // navigateUp handles the tap.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the screen's own onCreate (its views exist then): hands the toolbar colour to
     * {@link #onToolbarSwatchReady(int, int)} and schedules {@link #onDelayedAdLoad()}.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // With the toolbar disabled the colour is -1, which onToolbarSwatchReady treats as no
        // colour, so the action bar background is left as it is.
        int swatchColor = isToolbarEnabled() ? ThemeUtils.getColor(this, R.attr.colorPrimary) : -1;
        onToolbarSwatchReady(swatchColor, -1);
        // onDestroy removes this post, so the callback never runs for a screen destroyed within
        // the second.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Sets the screen's content view; called by {@link #onCreate} before the screen's own code.
     */
    protected abstract void setContentView();

    /**
     * @return the screen's title as analytics would report it (no analytics service here)
     */
    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * @return the kind of screen as analytics would report it (no analytics service here)
     */
    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * @return true when the screen colours the window itself (no screen here does)
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return the class names of the screen's parents, for up navigation (none by default)
     */
    public String[] getParentClassNamesArray() {
        // A fresh empty array, not null: findParent then runs an empty loop and returns null, so
        // by default there is no up button.
        return new String[0];
    }

    /**
     * @return true when the screen shows the detail of another one: up then simply closes it
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return true when the action bar shows an up button
     */
    protected boolean isParentReachable() {
        // Always passes the material style, so the result depends only on whether findParent finds
        // a parent.
        return navigation.isReachable(this, NAVIGATION_STYLE_MATERIAL);
    }

    /**
     * @return false to hide the action bar
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called once the screen's views exist, with the toolbar colours.
     *
     * @param swatchColor the toolbar's background colour, -1 for none
     * @param textColor   the colour of text and icons on it, -1 to take it from the theme
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        ActionBar actionBar = getSupportActionBar();
        // -1 means no colour. Any other value, for example the theme's primary colour, becomes a
        // flat ColorDrawable background.
        if (actionBar != null && swatchColor != -1) {
            actionBar.setBackgroundDrawable(new ColorDrawable(swatchColor));
        }
    }

    /**
     * Called a moment after the screen was created, for work that may wait (the ad area).
     * Screens that override it call this first.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Sets the title shown in the action bar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            // Without an action bar the window title is set instead, so the text still reaches the
            // screen.
            setTitle(titleId);
        }
    }

    /**
     * Ends the screens' onCreateOptionsMenu(Menu) after they inflated their menu.
     *
     * @param inflater  the inflater the menu came from
     * @param menu      the options menu
     * @param tintIcons whether the screen wants its icons tinted (the screens pass false)
     * @return true, so the menu is shown
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // Returns the framework's result for the menu the screen has already filled.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id the action bar gives its up arrow; the tap is consumed here
        // and never reaches super.
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Goes up: a detail screen closes; otherwise the first reachable parent comes to the front
     * (screens above it are cleared) and this screen closes.
     */
    private void navigateUp() {
        // A detail screen skips the lookup, so parent stays null and only the finish below runs.
        ComponentName parent = isDetailActivity() ? null : NavigationHelper.findParent(this);
        if (parent != null) {
            Intent intent = new Intent();
            intent.setComponent(parent);
            // CLEAR_TOP closes the screens above an existing parent instance. SINGLE_TOP makes
            // that instance receive the intent through onNewIntent instead of being created again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Runs in both cases, so this screen always leaves the stack, even when no parent was
        // found.
        finish();
    }
}
