package com.evlaro.stubs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlaro.common.InDesignWrapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The host starts the SVG kit.
 */
class KitStartTest {

    @Test
    void startsTheKitAndRedirectsItsOutputIntoTheLog() throws Exception {
        Path log = Path.of(System.getProperty("user.home"), "Library", "Logs", "Scand", "SvgKit", "java.log");
        long before = Files.exists(log) ? Files.size(log) : 0;

        // A name the code does not know, before any kit has started.
        assertFalse(InDesignWrapper.initKit("NoSuchKit", System.getProperty("install.dir")));

        assertTrue(InDesignWrapper.initKit("SvgKit", System.getProperty("install.dir")));
        System.out.println("printed after the start");

        String logged = Files.readString(log).substring((int) before);
        assertTrue(logged.contains("Yeah! SVG Kit started"), logged);
        assertTrue(logged.contains("Log redirection works"), logged);
        assertTrue(logged.contains("printed after the start"), logged);
    }
}
