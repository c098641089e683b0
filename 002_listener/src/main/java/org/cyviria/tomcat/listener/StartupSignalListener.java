package org.cyviria.tomcat.listener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;

public class StartupSignalListener implements LifecycleListener {
    private String signalDir;

    public void setSignalDir(String signalDir) {
        this.signalDir = signalDir;
    }

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        if (signalDir == null || signalDir.isEmpty()) {
            return;
        }
        if (!Lifecycle.AFTER_START_EVENT.equals(event.getType())) {
            return;
        }
        Path dir = Paths.get(signalDir);
        try {
            Files.createDirectories(dir);
            long ts = System.currentTimeMillis();
            Path success = dir.resolve("success.tomcat");
            Files.write(success, ("ok\n" + ts).getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // writing the signal file is best-effort
        }
    }
}
