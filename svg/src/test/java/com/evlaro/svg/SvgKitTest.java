/*
 * Drives the SVG kit as the host would: it starts the kit once, then measures and previews SVG
 * data through InDesignWrapper, with the data supplied as in-memory BytesInputStreams.
 * getImagePointSize returns the width and height in points, and generateRgbPreview writes raw RGB
 * bytes and returns whether it drew anything. The kit caches results by stream name, so stream
 * gives every unnamed stream its own name, and the file-based test changes the modification time
 * to force a new measurement. Several tests also read the kit's log file, looking only at what was
 * appended during the test.
 */
package com.evlaro.svg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlaro.common.InDesignWrapper;
import com.evlaro.common.io.BytesInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Measuring and previewing an SVG through InDesignWrapper, as the host calls it.
 */
class SvgKitTest {

    private static final String KIT = "SvgKit";

    @TempDir
    static Path dir;

    @BeforeAll
    static void startKit() {
        // The temporary folder serves as the install directory; initKit must return true before
        // any of the measuring calls below will work.
        assertTrue(InDesignWrapper.initKit(KIT, dir.toString()));
    }

    private static String svg(String rootAttributes) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" " + rootAttributes + ">"
                + "<rect x=\"10\" y=\"10\" width=\"50\" height=\"30\" fill=\"#ff0000\"/></svg>";
    }

    /**
     * This counter is shared by all tests and only ever grows, so no two in-memory streams get the
     * same name during a run.
     */
    private static int streams;

    // The cache tells streams apart by name, so each in-memory stream gets one, as the host's do.
    private static BytesInputStream stream(byte[] data, Path file) {
        return new BytesInputStream(data, file == null ? "memory-" + ++streams + ".svg" : file.toString(), 0);
    }

    private static double[] measure(String text) {
        return InDesignWrapper.getImagePointSize(stream(text.getBytes(StandardCharsets.UTF_8), null), KIT);
    }

    @Test
    void measuresInPoints() {
        // Points are 72 per inch, so 2in by 1in gives 144 by 72.
        assertArrayEquals(new double[]{144, 72}, measure(svg("width=\"2in\" height=\"1in\"")), 1e-3);
        // An embedded stream without a name measures too.
        byte[] unnamed = svg("width=\"1in\" height=\"2in\"").getBytes(StandardCharsets.UTF_8);
        // A null name skips the naming in stream, which shows that measuring does not need a name.
        assertArrayEquals(new double[]{72, 144}, InDesignWrapper.getImagePointSize(new BytesInputStream(unnamed, null, 0), KIT), 1e-3);
    }

    /**
     * Worked values: 2.54cm and 25.4mm are both one inch, which is 72 points; a pica is 12 points,
     * so 2pc is 24; px and plain numbers count one to one with points; em follows the root's
     * font-size, 10pt here, and is 12 points when none is set; percentages apply to the viewBox
     * size of 300 by 200; with no size given, the result is the rectangle's own 50 by 30, not the
     * 60 by 40 it spans from the origin.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "width=\"2.54cm\" height=\"25.4mm\"                        | 72  | 72",
        "width=\"2pc\" height=\"30pt\"                             | 24  | 30",
        "width=\"1.5e2px\" height=\"75\"                           | 150 | 75",
        "width=\"2em\" height=\"3em\" style=\"font-size:10pt\"     | 20  | 30",
        "width=\"2em\" height=\"1em\"                              | 24  | 12",
        "width=\"100%\" height=\"50%\" viewBox=\"0,0,300,200\"     | 300 | 100",
        "''                                                        | 50  | 30",
    })
    void convertsEveryUnitToPoints(String attributes, double width, double height) {
        assertArrayEquals(new double[]{width, height}, measure(svg(attributes)), 1e-3);
    }

    @Test
    void measuresCompressedDoctypeAndInkscapeFiles() throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(svg("width=\"3in\" height=\"1in\"").getBytes(StandardCharsets.UTF_8));
        }
        assertArrayEquals(new double[]{216, 72},
                InDesignWrapper.getImagePointSize(stream(gz.toByteArray(), null), KIT), 1e-3);

        // The log file grows over the run, so its current size marks where this test's entries
        // begin.
        Path log = Path.of(System.getProperty("user.home"), "Library", "Logs", "Scand", KIT, "java.log");
        long logged = Files.size(log);
        // Both DOCTYPEs name a DTD on the web, yet the test expects sizes to come back, so the
        // measurement does not fail on these declarations.
        assertArrayEquals(new double[]{40, 20}, measure("<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" "
                + "\"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
                + svg("width=\"40\" height=\"20\"")), 1e-3);
        assertArrayEquals(new double[]{30, 10}, measure("<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.0//EN\" "
                + "\"http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd\">\n"
                + svg("width=\"30\" height=\"10\"")), 1e-3);
        // Without width and height the drawing is measured while the pre-analysis reads on.
        assertArrayEquals(new double[]{50, 30}, measure(svg("") + "<!--" + "x".repeat(20000) + "-->"), 1e-3);
        String analysis = Files.readString(log).substring((int) logged);
        // The absence of "Parse stream" in the new log text is what shows the size was found
        // without a full parse.
        assertFalse(analysis.contains("Parse stream"), analysis);

        // Inkscape's namespace and version attributes on the root must not change the result,
        // which is simply 64 by 32.
        assertArrayEquals(new double[]{64, 32}, measure(svg("xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" "
                + "inkscape:version=\"1.2\" width=\"64\" height=\"32\"")), 1e-3);
    }

    @Test
    void measuresAgainAfterTheFileChanges() throws IOException {
        Path file = dir.resolve("changing.svg");
        byte[] first = svg("width=\"10\" height=\"10\"").getBytes(StandardCharsets.UTF_8);
        Files.write(file, first);
        // The two modification times are 60 seconds apart; both streams have the same name, so
        // only the changed time can make the second call give 20 by 30 instead of the cached 10 by
        // 10.
        assertTrue(file.toFile().setLastModified(1_000_000_000_000L));
        assertArrayEquals(new double[]{10, 10}, InDesignWrapper.getImagePointSize(stream(first, file), KIT), 1e-3);

        byte[] second = svg("width=\"20\" height=\"30\"").getBytes(StandardCharsets.UTF_8);
        Files.write(file, second);
        assertTrue(file.toFile().setLastModified(1_000_000_060_000L));
        assertArrayEquals(new double[]{20, 30}, InDesignWrapper.getImagePointSize(stream(second, file), KIT), 1e-3);
    }

    @Test
    void previewsRgbPixels() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"8\" height=\"4\"><rect width=\"8\" height=\"4\" fill=\"red\"/></svg>"
                .getBytes(StandardCharsets.UTF_8);
        assertTrue(InDesignWrapper.generateRgbPreview(stream(data, null), 8, 4, out, KIT));
        byte[] rgb = out.toByteArray();
        // Three bytes for each of the 8 by 4 pixels, with no alpha channel, gives 96.
        assertEquals(8 * 4 * 3, rgb.length);
        for (int p = 0; p < rgb.length; p += 3) {
            assertArrayEquals(new byte[]{(byte) 255, 0, 0}, new byte[]{rgb[p], rgb[p + 1], rgb[p + 2]});
        }
    }

    @Test
    void dataThatIsNoSvgGivesTheDefaultSizeAndNoPreview() {
        byte[] junk = "no svg here".getBytes(StandardCharsets.UTF_8);
        // 400 by 400 is the size returned when the data cannot be read as an SVG.
        assertArrayEquals(new double[]{400, 400}, InDesignWrapper.getImagePointSize(stream(junk, null), KIT));
        assertFalse(InDesignWrapper.generateRgbPreview(stream(junk, null), 4, 4, new ByteArrayOutputStream(), KIT));
    }

    @Test
    void brokenImageLinkMeasuresAndPreviewsWithThePlaceholder() throws IOException {
        Path file = dir.resolve("broken.svg");
        Files.writeString(file, "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
                + "width=\"100\" height=\"100\"><image width=\"100\" height=\"100\" xlink:href=\"missing.png\"/></svg>");
        byte[] data = Files.readAllBytes(file);
        assertArrayEquals(new double[]{100, 100}, InDesignWrapper.getImagePointSize(stream(data, file), KIT), 1e-3);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(InDesignWrapper.generateRgbPreview(stream(data, file), 100, 100, out, KIT));
        // The placeholder's red cross runs through the middle.
        byte[] rgb = out.toByteArray();
        // The offset is 3 bytes per pixel times (row 50 of a 100-pixel-wide image plus column 50),
        // which is 15150, the red byte of the centre pixel.
        int middle = 3 * (50 * 100 + 50);
        // 0xCC is 204, which is 0.8 of 255 and matches the red value of the placeholder cross; the
        // allowed difference of 0x10 absorbs blending at the edges.
        assertEquals(0xCC, rgb[middle] & 0xFF, 0x10);
    }
}
