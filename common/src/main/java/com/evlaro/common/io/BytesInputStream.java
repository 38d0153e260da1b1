/*
 * Serves reads and seeks from an in-memory byte array, with position as the one cursor that
 * readByte, readBytes, performSeek and availableBytes share. The constructor sets a non-zero
 * ownedStreamPtr, which the base class checks before every read, and realClose clears it again and
 * rewinds the cursor.
 */
package com.evlaro.common.io;

import org.jspecify.annotations.Nullable;

/**
 * In-memory stream over a byte array.
 */
public final class BytesInputStream extends CCInputStream {
    private final byte[] data;
    private int position;
    private final @Nullable String resourcePath;
    private final long lastModified;

    public BytesInputStream(byte[] data, @Nullable String resourcePath, long lastModified) {
        if (data == null) {
            throw new NullPointerException("data");
        }

        this.data = data;
        this.resourcePath = resourcePath;
        this.lastModified = lastModified;
        // Any non-zero value marks the stream attached; no native stream stands behind it.
        this.ownedStreamPtr = 1L;
    }

    @Override
    protected int readByte() {
        // Masking with 0xFF yields 0 to 255, so a stored 0xFF byte reads as 255 and not as the -1
        // end marker.
        return position < data.length ? data[position++] & 0xFF : -1;
    }

    @Override
    protected int readBytes(byte[] buffer, int offset, int count) {
        if (position >= data.length) {
            return -1;
        }

        // Copies only what remains: with 10 bytes and position 8, a request for 5 copies 2 and
        // returns 2.
        final int n = Math.min(count, data.length - position);
        System.arraycopy(data, position, buffer, offset, n);
        position += n;
        return n;
    }

    @Override
    protected long performSeek(long offset, int origin) {
        final long base;
        switch (origin) {
            case CCInputStream.SEEK_FROM_START:
                base = 0;
                break;
            case CCInputStream.SEEK_FROM_END:
                base = data.length;
                break;
            case CCInputStream.SEEK_FROM_CURRENT:
                base = position;
                break;
            default:
                // An unknown origin returns -1 and leaves position unchanged.
                return -1L;
        }
        final long next = base + offset;

        // Seeking exactly to data.length is allowed and leaves 0 bytes available; targets outside
        // 0..length return -1 without moving.
        if (next < 0 || next > data.length) {
            return -1L;
        }
        // The cast keeps every bit because next lies within 0..data.length.
        position = (int) next;
        return position;
    }

    @Override
    protected int availableBytes() {
        return data.length - position;
    }

    @Override
    protected @Nullable String getPlatformFilename() {
        return resourcePath;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    protected void realClose() {
        this.ownedStreamPtr = 0L;
        this.position = 0;
    }
}
