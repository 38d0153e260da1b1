package com.evlaro.stubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.evlaro.common.KitEngines;
import com.evlaro.common.io.CCInputStream;
import com.evlaro.common.io.NativeByteBufferOutputStream;
import com.evlaro.common.io.PMInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the streams the host hands in and out: PMInputStream over a native stream and
 * NativeByteBufferOutputStream over a native buffer.
 */
class NativeStreamsTest {

    @TempDir
    static Path dir;
    private static Path file;
    private long stream;

    // Reaches realClose, which detaches the stream.
    private static final class Detachable extends PMInputStream {
        Detachable(long stream) throws IOException {
            super(stream, 0, null);
        }

        void detach() {
            realClose();
        }
    }

    @BeforeAll
    static void loadLibrary() throws IOException {
        KitEngines.ensureJniLibraryLoaded();
        file = Files.writeString(dir.resolve("digits.txt"), "0123456789");
    }

    @BeforeEach
    void open() {
        stream = HostStandIn.openStream(file.toString());
    }

    @AfterEach
    void release() {
        HostStandIn.releaseStream(stream);
    }

    @Test
    void readsAndSeeksFromEachOrigin() throws IOException {
        PMInputStream in = new PMInputStream(stream, 0, null);
        assertEquals('0', in.read());
        assertEquals(3, in.seek(3, CCInputStream.SEEK_FROM_START));
        assertEquals(5, in.seek(2, CCInputStream.SEEK_FROM_CURRENT));
        // skip counts the bytes skipped, and stops at the end.
        assertEquals(2, in.skip(2));
        assertEquals('7', in.read());
        assertEquals(9, in.seek(-1, CCInputStream.SEEK_FROM_END));
        assertEquals(1, in.available());
        // Out of range, or an unknown origin: the position stays.
        assertEquals(-1, in.seek(11, CCInputStream.SEEK_FROM_START));
        assertEquals(0, in.seek(1, 3));
        assertEquals(0, in.skip(-5));
        byte[] buffer = new byte[4];
        assertEquals(1, in.read(buffer, 0, 4));
        assertEquals('9', buffer[0]);
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(buffer, 0, 4));
        in.seek(8, CCInputStream.SEEK_FROM_START);
        assertEquals(2, in.skip(5));
        assertEquals(-1, in.read());
    }

    @Test
    void namesComeFromTheHostUnlessThePlaceholderIsGiven() throws IOException {
        assertEquals("doc.svg", new PMInputStream(stream, 0, "doc.svg").getFilename());
        assertEquals(file.toString(), new PMInputStream(stream, 0, "(embed)").getFilename());
        assertEquals(file.toFile().lastModified(), new PMInputStream(stream, 0, null).getLastModified());
        assertThrows(NullPointerException.class, () -> new PMInputStream(0, 0, null));
    }

    @Test
    void aDetachedStreamThrowsOnRead() throws IOException {
        Detachable in = new Detachable(stream);
        in.detach();
        assertThrows(IOException.class, in::read);
        assertEquals(0, in.available());
    }

    @Test
    void aWriteThatDoesNotFitThrowsAndWritesNothing() throws IOException {
        long buffer = HostStandIn.allocateBuffer(4);
        try {
            NativeByteBufferOutputStream out = new NativeByteBufferOutputStream(buffer, 4);
            out.write(new byte[]{1, 2, 3}, 0, 3);
            assertThrows(IOException.class, () -> out.write(new byte[]{4, 5}, 0, 2));
            assertArrayEquals(new byte[]{1, 2, 3, 0}, HostStandIn.readBuffer(buffer, 4));
            out.write(4);
            assertThrows(EOFException.class, () -> out.write(5));
            assertArrayEquals(new byte[]{1, 2, 3, 4}, HostStandIn.readBuffer(buffer, 4));
        } finally {
            HostStandIn.freeBuffer(buffer);
        }
        assertThrows(NullPointerException.class, () -> new NativeByteBufferOutputStream(0, 4));
    }
}
