package org.cyviria.tomcat.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the listener in an embedded Tomcat, registered on the Server as
 * {@code <Listener>} in server.xml registers it.
 */
class StartupSignalListenerTest {

    @TempDir
    Path tmp;

    /**
     * Each call builds its own Tomcat, so one test can run several starts against the same signal
     * directory.
     */
    private void startTomcat(String signalDir, String... contexts) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.toString());
        StartupSignalListener listener = new StartupSignalListener();
        listener.setSignalDir(signalDir);
        tomcat.getServer().addLifecycleListener(listener);
        for (String path : contexts) {
            Context context = tomcat.addContext(path, tmp.toString());
            if (path.startsWith("/bad")) {
                // a listener class that does not exist makes the context fail to start
                context.addApplicationListener("org.example.Missing");
            }
        }
        // Stop and destroy run even if start throws, so the next start in the same test begins
        // clean.
        try {
            tomcat.start();
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    @Test
    void cleanStartWritesSuccess() throws Exception {
        Path dir = tmp.resolve("signal/new");
        // This leaves fail.tomcat behind, which the clean start must remove; "signal/new" also
        // checks that missing parent directories are created.
        startTomcat(dir.toString(), "/bad"); // an earlier failed start
        startTomcat(dir.toString(), "/a", "/b");
        assertTrue(Files.readString(dir.resolve("success.tomcat")).startsWith("ok\n"));
        assertFalse(Files.exists(dir.resolve("fail.tomcat")));
    }

    @Test
    void failedContextIsNamedInFail() throws Exception {
        Path dir = tmp.resolve("signal");
        // This leaves success.tomcat behind, which the failed start must remove.
        startTomcat(dir.toString(), "/good"); // an earlier clean start
        startTomcat(dir.toString(), "/good", "/bad");
        String fail = Files.readString(dir.resolve("fail.tomcat"));
        // Only the first line is compared, since the second holds a timestamp.
        assertEquals("failed contexts: /bad(state=STOPPED)", fail.split("\n")[0]);
        assertFalse(Files.exists(dir.resolve("success.tomcat")));
    }

    @Test
    void emptySignalDirWritesNothing() throws Exception {
        startTomcat("", "/a");
        // an empty signalDir would resolve against the working directory
        assertFalse(Files.deleteIfExists(Path.of("success.tomcat")));
    }

    @Test
    void unwritableSignalDirDoesNotFailTheStart() throws Exception {
        // A regular file in place of the directory makes createDirectories throw.
        Path taken = Files.writeString(tmp.resolve("taken"), "x");
        // tomcat.start() throws if the write error reaches Tomcat
        startTomcat(taken.toString(), "/a");
        assertEquals("x", Files.readString(taken));
    }
}
