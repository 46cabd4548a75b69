// Stand-in for the IDE runtime's Shell: runs a program with ProcessBuilder and waits for it.
package anywheresoftware.b4j.objects;

import anywheresoftware.b4a.objects.collections.List;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class Shell {
    private ProcessBuilder builder;

    /** The arguments are passed as they are. */
    public void InitializeDoNotHandleQuotes(String eventName, String program, List args) {
        java.util.List<String> command = new ArrayList<>();
        command.add(program);
        for (Object arg : args.getObject())
            command.add(String.valueOf(arg));
        builder = new ProcessBuilder(command);
    }

    public void setWorkingDirectory(String dir) {
        builder.directory(new java.io.File(dir));
    }

    /** Success: the program ran and ended within the timeout (in milliseconds). */
    public ShellSyncResult RunSynchronous(long timeout) throws IOException, InterruptedException {
        ShellSyncResult r = new ShellSyncResult();
        java.io.File out = java.io.File.createTempFile("shell", ".out"), err = java.io.File.createTempFile("shell", ".err");
        try {
            Process p = builder.redirectOutput(out).redirectError(err).start();
            // Here a timeout of -1 ends the wait at once and kills a program still running, unlike
            // the runtime's Shell, where -1 means no timeout.
            r.Success = p.waitFor(timeout, TimeUnit.MILLISECONDS);
            if (r.Success)
                r.ExitCode = p.exitValue();
            else
                p.destroyForcibly();
            r.StdOut = Files.readString(out.toPath());
            r.StdErr = Files.readString(err.toPath());
        } catch (IOException e) {
            r.StdErr = e.getMessage();
        } finally {
            out.delete();
            err.delete();
        }
        return r;
    }

    public static class ShellSyncResult {
        public boolean Success;
        public int ExitCode = -1;
        public String StdOut = "";
        public String StdErr = "";
    }
}
