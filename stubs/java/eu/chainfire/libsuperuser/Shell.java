// Stand-in for libsuperuser's eu.chainfire.libsuperuser.Shell (not served by any registry), written
// from the project's calls: SH/SU run(...) and SU.available().
package eu.chainfire.libsuperuser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands in a shell process: the commands are written to its stdin, one per line, followed
 * by "exit", and its stdout is returned as lines. No method throws a checked exception.
 */
public class Shell {

    /**
     * Starts the shell, feeds it the commands and waits for it to end. Returns the stdout lines, or
     * null when the shell could not be run.
     */
    public static List<String> run(String shell, String[] commands) {
        try {
            Process process = new ProcessBuilder(shell).start();

            // stderr is drained on its own thread so a chatty command cannot block the shell.
            final InputStream errors = process.getErrorStream();
            Thread drain = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    while (errors.read(buffer) != -1) {
                        // discarded
                    }
                } catch (Exception ignored) {
                }
            }, "ShellStderr");
            drain.start();

            try (OutputStream stdin = process.getOutputStream()) {
                for (String command : commands) {
                    stdin.write((command + "\n").getBytes(StandardCharsets.UTF_8));
                }
                stdin.write("exit\n".getBytes(StandardCharsets.UTF_8));
                stdin.flush();
            } catch (Exception ignored) {
                // The shell may already have exited; its output is still read below.
            }

            List<String> output = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
            }

            process.waitFor();
            drain.join(1000);
            return output;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The plain shell, sh.
     */
    public static class SH {
        public static List<String> run(String command) {
            return Shell.run("sh", new String[] { command });
        }

        public static List<String> run(List<String> commands) {
            return Shell.run("sh", commands.toArray(new String[0]));
        }

        public static List<String> run(String[] commands) {
            return Shell.run("sh", commands);
        }
    }

    /**
     * The root shell, su.
     */
    public static class SU {
        public static List<String> run(String command) {
            return Shell.run("su", new String[] { command });
        }

        public static List<String> run(List<String> commands) {
            return Shell.run("su", commands.toArray(new String[0]));
        }

        public static List<String> run(String[] commands) {
            return Shell.run("su", commands);
        }

        /**
         * True when su runs and its shell reports uid 0.
         */
        public static boolean available() {
            List<String> output = run(new String[] { "id" });
            if (output == null) {
                return false;
            }

            for (String line : output) {
                if (line.contains("uid=0")) {
                    return true;
                }
            }
            return false;
        }
    }
}
