package com.evlaro.common.io;

import com.evlaro.common.KitEngines;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Cleaner;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Input stream backed by a native {@code IPMStream}.
 * <p>
 * The native stream is released by a cleaner. If the cleaner runs on a thread other than the one that created the stream,
 * the release is deferred and performed by the owning thread on its next {@code gc()} call, or by the next cleaner run
 * once that thread has ended.
 */
public class PMInputStream extends CCInputStream {

    private static final Cleaner CLEANER;

    /**
     * Guards pendingByThread and every Pending.ptr.
     */
    private static final String mutex;

    /**
     * Pointers whose cleaner ran on another thread, keyed by their creating thread; that thread
     * drains its list in gc(), and a cleaner run drains the lists of threads that have ended.
     */
    private static final Map<Thread, List<Long>> pendingByThread = new HashMap<>();

    static {
        CLEANER = Cleaner.create();
        mutex = "mutexForRelease";
    }

    private final Cleaner.Cleanable cleanable;

    private final String resourceName;

    private final long lastDate;

    public PMInputStream(long iPMStreamPtr, long lastModified, String resourceName) throws IOException {
        KitEngines.ensureJniLibraryLoaded();

        // Releases pointers deferred for this thread before taking on a new one.
        gc();

        if (iPMStreamPtr == 0) {
            throw new NullPointerException("Invalid IPMStream");
        }

        if (!isReading(iPMStreamPtr)) {
            throw new IOException("The stream isn't readable");
        }

        // Pending is a static class and holds no reference to this stream, so the cleaner can
        // still run once the stream becomes unreachable.
        final var pending = new Pending(Thread.currentThread());
        cleanable = CLEANER.register(this, pending);
        this.ownedStreamPtr = iPMStreamPtr;
        retain();
        // Set only after retain() returns. If retain throws, the cleaner finds 0 and releases
        // nothing.
        pending.ptr = iPMStreamPtr;
        this.lastDate = lastModified;
        this.resourceName = resourceName;
    }

    private static native boolean isReading(long stream);
    private static native void releaseStream(long stream);


    @Override
    public void close() {
        // Drains deferred releases for the calling thread only; it neither detaches nor releases
        // this stream's own pointer.
        gc();
    }

    @Override
    protected void realClose() {
        // releases the native stream through the registered cleaner
        cleanable.clean();

        this.ownedStreamPtr = 0L;
    }
    
    @Override
    protected native int readByte();

    @Override
    protected native int readBytes(byte[] buffer, int offset, int count);

    @Override
    protected native long performSeek(long offset, int origin);

    @Override
    protected native int availableBytes();

    @Override
    protected native String getPlatformFilename();

    public native long getLastModifiedTime();

    @Override
    public long getLastModified() {
        final String fileName = getFilename();
        if (fileName != null) {
            File file = new File(fileName);
            if (file.exists()) {
                return file.lastModified();
            }
        }
        // Otherwise it is read from within the file container
        final long nativeTime = getLastModifiedTime();
        // A native time of 0 means none, so the value given to the constructor is used.
        return nativeTime == 0 ? this.lastDate : nativeTime;
    }

    @Override
    public synchronized String getFilename() {
        // These two names act as placeholders, so the native filename is consulted instead.
        if (resourceName != null && !"(embed)".equals(resourceName) && !"?embed?".equals(resourceName)) {
            return resourceName;
        }

        final String s = super.getFilename();
        return s != null ? s : resourceName; // probably embedded
    }

    private native void retain();

    private void gc() {
        final List<Long> mine;
        synchronized (mutex) {
            // The list is taken under the lock, but released outside it, so native calls never
            // hold the mutex.
            mine = pendingByThread.remove(Thread.currentThread());
        }

        if (mine == null) {
            return;
        }
        for (long p : mine) {
            releaseStream(p);
        }
    }

    private static final class Pending implements Runnable {
        private long ptr;

        private final Thread owner;

        private Pending(Thread owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            long p;
            boolean here;
            final List<Long> orphans = new ArrayList<>();
            synchronized (mutex) {
                // Clearing ptr under the lock means each pointer is released or queued only once.
                p = ptr;
                ptr = 0L;
                // A thread that has ended drains nothing any more, so its pointers are released
                // here.
                here = Thread.currentThread() == owner || !owner.isAlive();
                if (p != 0) {
                    if (!here) {
                        pendingByThread.computeIfAbsent(owner, t -> new ArrayList<>()).add(p);
                    }
                }
                pendingByThread.entrySet().removeIf(e -> !e.getKey().isAlive() && orphans.addAll(e.getValue()));
            }

            // The release happens outside the lock.
            if (p != 0 && here) {
                releaseStream(p);
            }
            for (long o : orphans) {
                releaseStream(o);
            }
        }
    }
}
