/*
 * The events UserManager sends to its listeners when login state or the stored user changes.
 */
package com.jalletra.common.user;

public enum UserEvent {
    Register,
    Login,
    Logout,
    Refresh,
    UserInfoUpdate,
    LoginFailed
}
