/* Stand-in for Play in-app update's InstallState: never reported here (no install happens). */
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}
