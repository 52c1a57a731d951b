/* Stand-in for FFmpegKit: it cannot run on the JVM, so each session runs Debian's `ffmpeg`
   (system property "ffmpegkit.binary", default "ffmpeg") as `ffmpeg -nostdin <args>` on one
   background thread, then calls back on that thread. */
package com.antonkarpenko.ffmpegkit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class FFmpegKit {
    /**
     * One thread, so sessions here run one after another; FFmpegKit runs async sessions on a pool
     * of threads.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ffmpegkit");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<Process> RUNNING = ConcurrentHashMap.newKeySet();

    /** Splits the command on spaces; single or double quotes keep spaces inside one argument. */
    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        return executeWithArgumentsAsync(parseArguments(command), callback);
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        FFmpegSession session = new FFmpegSession(arguments);
        EXECUTOR.execute(() -> {
            run(session, arguments);
            callback.apply(session);
        });
        return session;
    }

    /** Ends every running ffmpeg process. */
    public static void cancel() {
        for (Process process : RUNNING) {
            process.destroy();
        }
    }

    private static void run(FFmpegSession session, String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("ffmpegkit.binary", "ffmpeg"));
        command.add("-nostdin");
        command.addAll(Arrays.asList(arguments));
        session.state = SessionState.RUNNING;
        Process process;
        try {
            // Output and errors are discarded, so sessions here collect no logs, unlike
            // FFmpegKit's sessions.
            process = new ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
        } catch (IOException e) {
            session.state = SessionState.FAILED;
            return;
        }
        RUNNING.add(process);
        try {
            session.returnCode = new ReturnCode(process.waitFor());
            session.state = SessionState.COMPLETED;
        } catch (InterruptedException e) {
            process.destroy();
            session.state = SessionState.FAILED;
        } finally {
            RUNNING.remove(process);
        }
    }

    private static String[] parseArguments(String command) {
        List<String> arguments = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (char c : command.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    current.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == ' ') {
                if (current.length() > 0) {
                    arguments.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            arguments.add(current.toString());
        }
        return arguments.toArray(new String[0]);
    }
}
