/* Stand-in for Play in-app update's InstallStatus values. */
package com.google.android.play.core.install.model;

public @interface InstallStatus {
    int DOWNLOADED = 11;
}
