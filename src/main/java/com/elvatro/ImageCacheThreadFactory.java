/*
 * Creates non-daemon threads with a fixed priority and names such as ImageCache-2-thread-5, where
 * the first number identifies the factory and the second the thread.
 */
package com.elvatro;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageCacheThreadFactory implements ThreadFactory {
 
    /**
     * This counter is shared by all instances, so each factory gets a distinct pool number in its
     * prefix.
     */
    private final static AtomicInteger poolNumber = new AtomicInteger(1);
    private final ThreadGroup threadGroup;
    private final AtomicInteger threadNumber = new AtomicInteger(1);
    private final String namePrefix;
    private final int priority;
 
    public ImageCacheThreadFactory(int priority) {
        SecurityManager securityManager = System.getSecurityManager();
        // Threads join the security manager's group if one is installed, otherwise the group of
        // the thread that builds the factory.
        threadGroup = (securityManager != null) ? securityManager
                .getThreadGroup() : Thread.currentThread().getThreadGroup();
        namePrefix = "ImageCache-" + poolNumber.getAndIncrement() + "-thread-";
        this.priority = priority;
    }
 
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(threadGroup, runnable, namePrefix
                + threadNumber.getAndIncrement(), 0);
        // New threads inherit daemon status from their creator, so it is reset here to keep them
        // non-daemon.
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != priority) {
            thread.setPriority(priority);
        }
        return thread;
    }
}
