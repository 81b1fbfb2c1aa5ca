/*
 * Reads /proc/<pid>/cmdline, whose arguments are NUL-separated, and returns the first one trimmed.
 * Without a NUL the whole text is used, and an unreadable file gives null.
 */
package util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class ProcessUtil {
    /**
     * The process's name from /proc, or null when it can't be read.
     */
    public static String getProcessName(int pid) {
        try {
            String cmdline = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/cmdline")), StandardCharsets.UTF_8);
            int end = cmdline.indexOf('\0');
            return (end < 0 ? cmdline : cmdline.substring(0, end)).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
