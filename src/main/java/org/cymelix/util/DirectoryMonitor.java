package org.cymelix.util;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Watches the files of a folder and reports new, changed and removed ones.
 */
public class DirectoryMonitor extends Thread {
    /** Reports one file that appeared, changed or disappeared. */
    public interface Callback {
        void fileChanged(File file);
    }

    private static final long LOOKUP_PERIOD = 1000;

    private final File dir;
    private final Callback callback;
    private final Map<String, Long> known = new HashMap<String, Long>();
    private volatile boolean stopped;

    public DirectoryMonitor(File dir, Callback callback) {
        this.dir = dir;
        this.callback = callback;
        setDaemon(true);
    }

    public void fin() {
        stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        while (!stopped) {
            try {
                Thread.sleep(LOOKUP_PERIOD);
            } catch (InterruptedException e) {
                return;
            }
            checkChanges();
        }
    }

    /** Compares the folder with what was seen last time and calls back for each difference. */
    public synchronized void checkChanges() {
        HashSet<String> removed = new HashSet<String>(known.keySet());
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isFile()) {
                    continue;
                }
                removed.remove(f.getPath());
                Long before = known.put(f.getPath(), f.lastModified() * 31 + f.length());
                if (before == null || before != f.lastModified() * 31 + f.length()) {
                    callback.fileChanged(f);
                }
            }
        }
        for (String path : removed) {
            known.remove(path);
            callback.fileChanged(new File(path));
        }
    }
}
