/*
 * On the after-start event whose source is the Server, this walks each Service's Engine, its hosts
 * and their child contexts, and collects every context not in the STARTED state. It then writes a
 * marker into the configured directory: success.tomcat when none failed, otherwise fail.tomcat
 * naming them. The opposite marker is deleted first, so a stale result from an earlier start is
 * not left beside the new one.
 */
package org.cyviria.tomcat.listener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Service;

/**
 * Writes {@code success.tomcat} / {@code fail.tomcat} to a configured directory
 * on {@link Lifecycle#AFTER_START_EVENT}, so an outside watcher can tell whether
 * every context reached the {@code STARTED} state.
 */
public class StartupSignalListener implements LifecycleListener {

    /**
     * Null or empty leaves the listener inactive, because lifecycleEvent returns before doing
     * anything.
     */
    private String signalDir;
    private static final boolean DEBUG = true;

    private static void dbg(String m) { if (DEBUG) System.out.println("[signal-listener] " + m); }

    public void setSignalDir(String signalDir) {
        this.signalDir = signalDir;
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (signalDir == null || signalDir.isEmpty()) return;
        // Only the after-start event is handled; contexts are inspected when the source is the Server.
        if (!Lifecycle.AFTER_START_EVENT.equals(event.getType())) return;
        dbg("AFTER_START source=" + event.getSource().getClass().getName()
                + " isServer=" + (event.getSource() instanceof Server));

        // Gather failures.
        List<String> failed = findFailedContexts(event.getSource());

        Path dir = Paths.get(signalDir);
        try {
            // Creates any missing directories so the first write works; an existing directory is
            // left as is.
            Files.createDirectories(dir);
            // Written as the second line of either marker, so a watcher can tell a fresh marker
            // from an old one.
            long now = System.currentTimeMillis();
            if (failed.isEmpty()) {
                Files.deleteIfExists(dir.resolve("fail.tomcat"));
                Files.write(dir.resolve("success.tomcat"),
                        ("ok\n" + now).getBytes(StandardCharsets.UTF_8));
                dbg("WRITE success.tomcat");
            } else {
                Files.deleteIfExists(dir.resolve("success.tomcat"));
                Path f = dir.resolve("fail.tomcat");
                // For example, if a root context (path "") is FAILED, this gives "failed contexts:
                // (state=FAILED)" followed by the timestamp.
                String content = "failed contexts: " + String.join(", ", failed)
                        + "\n" + now;
                Files.write(f, content.getBytes(StandardCharsets.UTF_8));
                dbg("WRITE fail.tomcat: " + content);
            }
        } catch (IOException e) {
            // Errors are only printed and never rethrown, so startup continues, but a marker may
            // then be missing.
            dbg("write error: " + e);
        }
    }

    private List<String> findFailedContexts(Object source) {
        List<String> failed = new ArrayList<>();
        // A non-Server source yields an empty list, which the caller treats as success and reports
        // with success.tomcat.
        if (!(source instanceof Server)) return failed;
        Server server = (Server) source;
        for (Service service : server.findServices()) {
            Engine engine = service.getContainer();
            // A Service without an Engine has no contexts to check, so it adds nothing to the
            // failures.
            if (engine == null) { dbg("engine null for service"); continue; }
            dbg("engine=" + engine.getName() + " hostCount=" + engine.findChildren().length);
            for (Container host : engine.findChildren()) {
                dbg("host=" + host.getName() + " ctxCount=" + host.findChildren().length);
                for (Container ctx : host.findChildren()) {
                    if (ctx instanceof Lifecycle) {
                        LifecycleState state = ctx.getState();
                        // Contexts are reported by path; other child containers fall back to their
                        // name.
                        String path = (ctx instanceof Context) ? ((Context) ctx).getPath() : ctx.getName();
                        dbg("  ctx path=" + path + " state=" + state);
                        // Any state other than STARTED counts as a failure, including states such
                        // as STARTING or STOPPED.
                        if (state != LifecycleState.STARTED) {
                            failed.add(path + "(state=" + state + ")");
                        }
                    }
                }
            }
        }
        return failed;
    }
}
