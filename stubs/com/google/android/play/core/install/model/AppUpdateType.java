/* Stand-in for Play in-app update's AppUpdateType values. */
package com.google.android.play.core.install.model;

public @interface AppUpdateType {
    int IMMEDIATE = 1;
}
