package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad and keeps the ad
 * slot out of the layout.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadInto(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
