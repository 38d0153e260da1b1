/*
 * Writes bytes into a fixed native memory region, moving currentPosition, an absolute address,
 * towards the exclusive end address lastExclusivePos. The native writeByte and writeBytes store
 * the data and return the next position, and each write adopts that result. The constructor loads
 * the JNI library before any native call.
 */
package com.evlaro.common.io;

import com.evlaro.common.KitEngines;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class NativeByteBufferOutputStream extends OutputStream {
    private final long lastExclusivePos;

    private long currentPosition;

    public NativeByteBufferOutputStream(long address, int length) {
        // A zero address or a length of zero or less is rejected with NullPointerException.
        if (address == 0 || length <= 0) {
            throw new NullPointerException("Invalid native buffer");
        }

        this.currentPosition = address;
        this.lastExclusivePos = address + length;
        KitEngines.ensureJniLibraryLoaded();
    }

    private static native long writeByte(long position, byte value);

    private static native long writeBytes(long position, byte[] buffer, int offset, int length);

    @Override
    public void write(int b) throws IOException {
        if (currentPosition == lastExclusivePos) {
            throw new EOFException("End of stream has been reached.");
        }

        currentPosition = writeByte(currentPosition, (byte)b);
    }

    @Override
    public void write(byte @NonNull [] b, int off, int len) throws IOException {
        Objects.checkFromIndexSize(off, len, Objects.requireNonNull(b).length);

        // An empty write returns before the end check, so it succeeds even when the buffer is
        // full.
        if (len == 0) {
            return;
        }

        if (currentPosition == lastExclusivePos) {
            throw new EOFException("End of stream has been reached.");
        }

        // An oversized write fails whole with nothing written: with 3 bytes left, len 5 throws.
        if (len > (lastExclusivePos - currentPosition)) {
            throw new IOException("Not enough space in the output buffer");
        }

        currentPosition = writeBytes(currentPosition, b, off, len);
    }
}
