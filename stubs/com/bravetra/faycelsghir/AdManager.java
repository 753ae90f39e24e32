package com.bravetra.faycelsghir;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build. The screens call it where ads
 * are loaded into their ad container and refreshed; it does no ad work, so the container stays
 * empty.
 */
final class AdManager {

    static void loadContentAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
