/*
 * Reads each dump file whole as UTF-8 text and files it through Jalvibex.uploadNativeCrash. The
 * file name becomes the crash reason and the text becomes the stack trace, with "Native crash" as
 * the exception name and the summary.
 */
package com.jalvibex.library.natives;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.JalvibexLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sends a crash dump that the NDK intercept left behind.
 */
public class NativeCrashProcessor {
    /**
     * Each dump in files/jalvibex/ndk goes as a Crash report and is removed; true when one was sent.
     */
    public static boolean processPendingCrash(boolean enabled, String tag) {
        JalvibexCore core = JalvibexCore.getInstance();
        // When disabled, or when the directory is missing and listFiles gives null, the loop runs
        // zero times and the result is false.
        File[] dumps = enabled ? new File(core.getApplicationContext().getFilesDir(), "jalvibex/ndk").listFiles() : null;
        boolean sent = false;
        for (File dump : dumps == null ? new File[0] : dumps) {
            // The buffer is sized from the file's length, and readFully fills all of it or throws.
            byte[] data = new byte[(int) dump.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(dump))) {
                in.readFully(data);
                CrashInfo ci = new CrashInfo(null, new CrashInfo.ExceptionInfo("Native crash", dump.getName(),
                        new String(data, StandardCharsets.UTF_8)), false);
                // Tagged with the current session's id and the core's no-video reason, marked
                // unhandled, and given the configured default crash severity.
                ci.uuid = core.getSessionUuid();
                SendBundleInfo bundle = new SendBundleInfo(core.getNoVideoReason(), ci.exception.name, ci.exception.reason,
                        core.getOptions().getDefaultCrashSeverity());
                bundle.Type = IssueType.Crash;
                bundle.CrashInfo = ci;
                Jalvibex.uploadNativeCrash(bundle, false);
                sent = true;
            } catch (IOException e) {
                JalvibexLogger.error(tag, "Failed to read native crash dump " + dump, e);
            }

            // Deleted whether or not it was read, so each dump file is tried once.
            dump.delete();
        }

        return sent;
    }
}
