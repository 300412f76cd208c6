/*
 * Validation status codes 1 to 4 and four badge drawables; the first two drawables are the same
 * badge.
 */
package com.jalletra.common.model;

import meituobang.com.common.R;

public class Validation {
	/* 认证信息1为未填写，2为等待审核，3为未通过，4为已通过 */
	public static final int STATUS_EMPTY = 1;
	public static final int STATUS_PENDING = 2;
	public static final int STATUS_NOT_PASSED = 3;
	public static final int STATUS_PASSED = 4;

	public final static int[] statusImages = new int[] { R.drawable.badge_not_validated,
			R.drawable.badge_not_validated, R.drawable.badge_validation_not_passed,
			R.drawable.badge_validattion_passed };
}
