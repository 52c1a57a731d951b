/* Stand-in for FFmpegKit's FFmpegSession: one ffmpeg run, its state and exit code. */
package com.antonkarpenko.ffmpegkit;

public class FFmpegSession {
    private final String[] arguments;
    volatile SessionState state = SessionState.CREATED;
    volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments) {
        this.arguments = arguments;
    }

    public SessionState getState() {
        return state;
    }

    /** Null until the run completes. */
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    public String getCommand() {
        return String.join(" ", arguments);
    }
}
