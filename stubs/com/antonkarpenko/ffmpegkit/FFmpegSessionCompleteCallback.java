/* Stand-in for FFmpegKit's FFmpegSessionCompleteCallback. */
package com.antonkarpenko.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
