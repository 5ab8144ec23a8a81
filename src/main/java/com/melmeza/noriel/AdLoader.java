/*
 * Keeps a screen's ad area empty and hidden. load clears and hides the given layout and remembers
 * it, and refresh later does the same to that layout if it still exists. The remembered layout is
 * one static weak reference shared by all screens, so refresh acts only on the most recent load.
 */
package com.melmeza.noriel;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for an ad service. This app shows no ads: nothing is loaded and no network is used.
 * The screens keep an ad area ({@code R.id.contentAdLayout}); this class only keeps that area
 * empty and hidden so it takes no room.
 */
public final class AdLoader {
    /**
     * The ad area given to the last {@link #load} call, for {@link #refresh()}.
     */
    private static WeakReference<LinearLayout> lastLayout;

    /**
     * Private: the class is used only through its static methods.
     */
    private AdLoader() {
    }

    /**
     * "Loads" an ad into the layout: as there is no ad service, the layout is emptied and
     * hidden.
     *
     * @param activity the screen that owns the layout
     * @param layout   the ad area, or null when the screen has none
     */
    public static void load(Activity activity, LinearLayout layout) {
        // Nothing is remembered for a missing layout or a closing screen, so refresh keeps acting
        // on the previous layout.
        if (layout == null || activity == null || activity.isFinishing()) {
            return;
        }
        // Weak, so this static field does not keep a destroyed screen's views alive.
        lastLayout = new WeakReference<LinearLayout>(layout);
        layout.removeAllViews();
        layout.setVisibility(View.GONE);
    }

    /**
     * Refreshes the last ad area, when it still exists: it stays empty and hidden.
     */
    public static void refresh() {
        LinearLayout layout = (lastLayout != null) ? lastLayout.get() : null;
        if (layout != null) {
            layout.removeAllViews();
            layout.setVisibility(View.GONE);
        }
    }
}
