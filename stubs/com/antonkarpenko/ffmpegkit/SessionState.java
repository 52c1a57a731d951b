/* Stand-in for FFmpegKit's SessionState. */
package com.antonkarpenko.ffmpegkit;

public enum SessionState {
    CREATED, RUNNING, FAILED, COMPLETED
}
