package com.evlaro.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlaro.common.InDesignWrapper;
import com.evlaro.common.io.PMInputStream;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The host has the kit draw an SVG into its port.
 */
class KitDrawTest {

    // A red PNG pixel.
    private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    private static final String DRAWING = """
            <svg xmlns="http://www.w3.org/2000/svg" xmlns:xlink="http://www.w3.org/1999/xlink" width="200" height="100">
             <defs>
              <linearGradient id="g"><stop offset="0" stop-color="red"/><stop offset="1" stop-color="blue"/></linearGradient>
              <clipPath id="c"><rect x="10" y="60" width="30" height="30"/></clipPath>
             </defs>
             <rect x="0" y="0" width="50" height="50" fill="#00ff00"/>
             <circle cx="100" cy="25" r="20" fill="none" stroke="black" stroke-width="2"/>
             <text x="120" y="80" font-size="12" fill="#ffff00">Hi</text>
             <g clip-path="url(#c)"><rect x="0" y="50" width="60" height="50" fill="black"/></g>
             <g opacity="0.5"><rect x="60" y="60" width="20" height="20" fill="blue"/></g>
             <image x="150" y="10" width="40" height="40" xlink:href="data:image/png;base64,%s"/>
             <rect x="60" y="0" width="20" height="20" fill="url(#g)"/>
             <image x="0" y="0" width="10" height="10" xlink:href="missing.png"/>
            </svg>
            """.formatted(PNG);

    @TempDir
    static Path dir;

    @BeforeAll
    static void startKit() {
        assertTrue(InDesignWrapper.initKit("SvgKit", System.getProperty("install.dir")));
    }

    static List<String> draw(Path file, boolean underFlattening) {
        long stream = HostStandIn.openStream(file.toString());
        long port = HostStandIn.openPort();
        try {
            InDesignWrapper.draw(new PMInputStream(stream, 0, null), port, 0, 0, underFlattening, 0, "SvgKit");
        } catch (IOException e) {
            throw new AssertionError(e);
        } finally {
            HostStandIn.releaseStream(stream);
        }
        return Arrays.asList(HostStandIn.closePort(port).split("\n"));
    }

    @Test
    void drawsShapesColoursClipsImagesAndTextIntoThePort() throws IOException {
        Path file = dir.resolve("drawing.svg");
        Files.writeString(file, DRAWING);
        List<String> calls = draw(file, false);

        assertTrue(calls.contains("setRgbColor 0 1 0"), calls.toString());
        assertTrue(calls.contains("setCmykColor 0 0 0 1"), calls.toString());
        assertTrue(calls.contains("setLineWidth 2"), calls.toString());
        assertTrue(calls.contains("stroke"), calls.toString());
        assertTrue(calls.contains("fill"), calls.toString());
        assertTrue(calls.contains("clip"), calls.toString());
        assertTrue(calls.contains("setOpacity 0.5 true"), calls.toString());
        // The circle's outline, the embedded pixel scaled onto its 40 x 40, and the gradient.
        assertTrue(calls.contains("curveTo 120 36.0457 111.046 45 100 45"), calls.toString());
        assertTrue(calls.contains("image 0 0 1 1 [40 0 0 40 150 10] pixels 1 first ffff0000"), calls.toString());
        assertTrue(calls.stream().anyMatch(c -> c.startsWith("image 60 0 ")), calls.toString());
        // The glyphs of the text arrive as filled outlines.
        int text = calls.indexOf("setRgbColor 1 1 0");
        assertTrue(text > 0 && calls.subList(text, calls.size()).indexOf("fill") > 10, calls.toString());
        // The broken link draws the placeholder's red cross.
        assertTrue(calls.contains("setRgbColor 0.8 0 0"), calls.toString());

        assertEquals(calls.stream().filter("gSave"::equals).count(),
                calls.stream().filter("gRestore"::equals).count());
    }

    @Test
    void reversesCounterclockwiseClipsWhileFlattening() throws IOException {
        Path file = dir.resolve("square.svg");
        Files.writeString(file, "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"30\" height=\"20\">"
                + "<rect width=\"10\" height=\"10\"/></svg>");
        // The viewport clip runs 0,0 30,0 30,20 0,20: counterclockwise as the host counts.
        List<String> plain = draw(file, false);
        assertEquals(List.of("moveTo 0 0", "lineTo 30 0", "lineTo 30 20", "lineTo 0 20", "lineTo 0 0", "closePath", "clip"),
                plain.subList(3, 10));
        List<String> flattened = draw(file, true);
        assertEquals(List.of("moveTo 0 0", "lineTo 0 20", "lineTo 30 20", "lineTo 30 0", "lineTo 0 0", "closePath", "clip"),
                flattened.subList(3, 10));
    }
}
