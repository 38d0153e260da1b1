package com.evlaro.stubs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlaro.common.InDesignWrapper;
import com.evlaro.common.io.PMInputStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A later kit from the install folder, then both kits stop.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KitLayersTest {

    private static final String ENGINE = "com.evlaro.svg.SvgEngine";

    @TempDir
    static Path dir;

    private static double[] measure(Path file, String kit) throws IOException {
        long stream = HostStandIn.openStream(file.toString());
        try {
            return InDesignWrapper.getImagePointSize(new PMInputStream(stream, 0, null), kit);
        } finally {
            HostStandIn.releaseStream(stream);
        }
    }

    @Test
    @Order(1)
    void laterKitGetsItsOwnEngineFromTheInstallFolder() throws Exception {
        String installDir = System.getProperty("install.dir");
        assertTrue(InDesignWrapper.initKit("SvgKit", installDir));
        assertTrue(InDesignWrapper.initKit("MathKit", installDir));

        Class<?> mathEngine = InDesignWrapper.loadKitClass("MathKit", ENGINE);
        assertNotSame(InDesignWrapper.loadKitClass("SvgKit", ENGINE), mathEngine);
        assertTrue(mathEngine.getModule().getLayer() != ModuleLayer.boot() && mathEngine.getModule().isNamed());

        Path file = dir.resolve("size.svg");
        Files.writeString(file, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1in\" height=\"2cm\"/>");
        assertArrayEquals(new double[]{72, 72 / 2.54 * 2}, measure(file, "SvgKit"), 1e-3);
        assertArrayEquals(measure(file, "SvgKit"), measure(file, "MathKit"));
    }

    @Test
    @Order(2)
    void stopsTrueOnlyWhenTheLastKitStops() {
        assertFalse(InDesignWrapper.stopKit("MathKit"));
        assertTrue(InDesignWrapper.stopKit("SvgKit"));
        // Both engines' caches have stopped their purge threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.isAlive() && t.getName().endsWith("-purge")));
    }

    @Test
    @Order(3)
    void aKitStartedAgainMeasures() throws Exception {
        assertTrue(InDesignWrapper.initKit("SvgKit", System.getProperty("install.dir")));
        assertArrayEquals(new double[]{72, 72 / 2.54 * 2}, measure(dir.resolve("size.svg"), "SvgKit"), 1e-3);
        assertTrue(InDesignWrapper.stopKit("SvgKit"));
    }
}
