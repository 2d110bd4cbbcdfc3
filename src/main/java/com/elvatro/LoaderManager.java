/*
 * Abstract API for starting, restarting, destroying and looking up loaders keyed by an int id,
 * with callbacks, plus a static debug-logging switch.
 */
package com.elvatro;

import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public abstract class LoaderManager {
    
    public static void enableDebugLogging(boolean enabled) {
        // Static, so it sets the shared LoaderLog flag for every manager at once.
        LoaderLog.enabled = enabled;
    }
    
    public abstract <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback);
    
    public abstract <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback);
    
    public abstract void destroyLoader(int id);
    
    public abstract <D> Loader<D> getLoader(int id);
    
    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
    
    public boolean hasRunningLoaders() {
        // The base class always reports false unless a subclass overrides this.
        return false;
    }
}
