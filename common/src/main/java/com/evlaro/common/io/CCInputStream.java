package com.evlaro.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

/**
 * Base class for seekable input streams with an associated filename.
 * <p>
 * A stream is attached while {@code ownedStreamPtr} is non-zero; reading from a detached stream fails.
 */
public abstract class CCInputStream extends InputStream {
    /**
     * Origin codes for seek and performSeek; seek passes no other value on.
     */
    public static final int SEEK_FROM_START     = 1;
    public static final int SEEK_FROM_CURRENT   = 2;
    public static final int SEEK_FROM_END       = 4;

    protected long ownedStreamPtr;
    private String cachedPath = null; // filled lazily on the first getFilename() call

    @Override
    public int read() throws IOException {
        ensureAttached();
        return readByte();
    }

    protected abstract int readByte();

    protected abstract int readBytes(byte[] buffer, int offset, int count);

    protected abstract long performSeek(long offset, int origin);

    protected abstract int availableBytes();

    @Override
    public int read(byte @NonNull [] b, int off, int len) throws IOException {
        // Bounds are checked before attachment, so bad arguments throw IndexOutOfBoundsException
        // even on a detached stream.
        Objects.checkFromIndexSize(off, len, Objects.requireNonNull(b).length);

        ensureAttached();
        return len == 0 ? 0 : readBytes(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        ensureAttached();
        // A count of zero or less never seeks, so skip never moves backwards. Past the end, skip
        // stops at the end. The result is the count of bytes skipped.
        if (n <= 0L) {
            return 0L;
        }
        final long from = performSeek(0L, CCInputStream.SEEK_FROM_CURRENT);
        long to = performSeek(n, CCInputStream.SEEK_FROM_CURRENT);
        if (to < 0L) {
            to = performSeek(0L, CCInputStream.SEEK_FROM_END);
        }
        return to - from;
    }

    public long seek(long offset, int origin) throws IOException {
        ensureAttached();
        return switch (origin) {
            case SEEK_FROM_START:
            case SEEK_FROM_CURRENT:
            case SEEK_FROM_END:
                 yield performSeek(offset, origin);
            default:
                // An unknown origin leaves the position unchanged and returns 0.
                yield 0;
        };
    }

    @Override
    public int available() {
        // Unlike read, a detached stream reports 0 here instead of throwing.
        return ownedStreamPtr != 0L ? availableBytes() : 0;
    }

    /**
     * Returns the associated filename, looked up once and then cached.
     *
     * @return  the file name
     */
    public synchronized String getFilename() {
        // A null result is not cached, so streams without a filename query getPlatformFilename on
        // every call.
        if (cachedPath == null) {
            cachedPath = getPlatformFilename();
        }
        return cachedPath;
    }

    protected abstract String getPlatformFilename();

    public abstract long getLastModified();

    protected abstract void realClose();

    private void ensureAttached() throws IOException {
        if (ownedStreamPtr == 0) {
            throw new IOException("Stream is detached.");
        }
    }

    /**
     * Streams are equal when their filenames are equal; if neither has a filename, their stream pointers are compared.
     *
     * @param other the reference object with which to compare.
     * @return {@code true} if both streams refer to the same source
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof CCInputStream otherStream) {
            final var thisFilename = getFilename();
            final var otherFilename = otherStream.getFilename();
            // Two streams without filenames are equal only when they hold the same pointer.
            return (thisFilename == null && otherFilename == null) ?
                    ownedStreamPtr == otherStream.ownedStreamPtr : Objects.equals(thisFilename, otherFilename);
        }
        return false;
    }

    @Override
    public int hashCode() {
        final String s = getFilename();
        // Matches equals: the same filename gives the same hash, and the pointer, truncated to its
        // low 32 bits, is used otherwise.
        return s != null ? s.hashCode() : (int)ownedStreamPtr;
    }

    @Override
    public String toString() {
        return ownedStreamPtr + ":" + getFilename();
    }
}
