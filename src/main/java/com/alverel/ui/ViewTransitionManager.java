/*
 * Navigation contract: push or pop a ViewController, or push a Fragment class with an Intent.
 */
package com.alverel.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

public interface ViewTransitionManager {

    void pushViewController(ViewController vc);

    void popViewController(ViewController vc);

    void pushFragment(Class<? extends Fragment> fragmentClass, Intent intent);

}
