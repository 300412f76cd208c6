/*
 * Callbacks for activity creation and destruction, and for before and after the content view is
 * set.
 */
package com.alverel.ui;

import android.app.Activity;

public interface ActivityEventListener {
    void onActivityCreated(Activity activity);

    void willSetContentView(Activity activity);

    void didSetContentView(Activity activity);

    void onActivityDestroyed(Activity activity);
}
