package sync.service;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of a {@link Manager}'s executor: named, and run at background priority so
 * syncs do not compete with the user interface.
 */
public class BackgroundThreadFactory implements ThreadFactory {

    private static final AtomicInteger sCount = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        }, "SyncManager-" + sCount.incrementAndGet());
    }
}
