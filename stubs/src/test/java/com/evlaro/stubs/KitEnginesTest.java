package com.evlaro.stubs;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlaro.common.KitEngine;
import com.evlaro.common.KitEngines;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KitEnginesTest {

    @TempDir
    Path empty;

    @Test
    void bindsOneEnginePerKitAndRefusesWhatItCannotFind() {
        assertThrows(IllegalStateException.class, () -> KitEngines.get("SvgKit"));
        // Stopping a kit that was never bound reports that none remain.
        assertTrue(KitEngines.stop("SvgKit"));

        KitEngines.bind("SvgKit", empty.toString());
        KitEngine engine = KitEngines.get("SvgKit");
        assertSame(engine, KitEngines.get("SvgKit"));
        KitEngines.bind("SvgKit", System.getProperty("install.dir"));
        assertSame(engine, KitEngines.get("SvgKit"));

        // A later kit comes from installDir/lib, which this folder lacks.
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> KitEngines.bind("MathKit", empty.toString()));
        assertTrue(missing.getMessage().startsWith("No kit engine in"), missing.getMessage());
    }
}
