/* Stand-in for FFmpegKit's ReturnCode: ffmpeg's exit code. */
package com.antonkarpenko.ffmpegkit;

public class ReturnCode {
    private final int value;

    public ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** True for any non-zero exit code. */
    public boolean isValueError() {
        return value != 0;
    }
}
