/*
 * Activity type that adds nothing to FragmentContainerActivity.
 */
package com.jalletra.common.ui;

import com.alverel.ui.FragmentContainerActivity;

public class DialogActivity extends FragmentContainerActivity {
}
