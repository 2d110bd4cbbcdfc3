/*
 * Runnable base carrying a public, mutable thread name set at construction.
 */
package com.elvatro;

public abstract class NamedRunnable implements Runnable {
    public String threadName;
 
    public NamedRunnable(String threadName) {
        this.threadName = threadName;
    }
}
