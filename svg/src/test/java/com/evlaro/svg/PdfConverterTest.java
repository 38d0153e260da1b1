/*
 * Builds small PDFs with PDFBox in a temporary folder, runs PdfConverter.main on them with
 * command-line arguments, and checks which SVG files appear and what they hold. Each test makes
 * its input with pdf, calls convert, and then reads the folder through outputs, which ignores the
 * PDF inputs so that only converted files are counted. The tests cover both engines, the page
 * range options, how output names are formed from the mask, gzip output, and input that is not a
 * PDF. Every test gets a fresh folder, so files left by one test never reach another.
 */
package com.evlaro.svg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import org.apache.pdfbox.pdfwriter.compress.CompressParameters;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF to SVG through PdfConverter.main, as the command line runs it.
 */
class PdfConverterTest {

    @TempDir
    Path dir;

    /**
     * Pages with a filled and a stroked rectangle and a line of text, saved with a classic
     * cross-reference table, which pdf-renderer needs.
     */
    private Path pdf(String name, int pages) throws IOException {
        Path file = dir.resolve(name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage page = new PDPage(new PDRectangle(300, 200));
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    content.setNonStrokingColor(1f, 0f, 0f);
                    content.addRect(20, 20, 100, 60);
                    content.fill();
                    content.setStrokingColor(0f, 0f, 1f);
                    content.addRect(150, 20, 100, 60);
                    content.stroke();
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 18);
                    content.newLineAtOffset(20, 150);
                    content.showText("Page " + i);
                    content.endText();
                }
            }
            // Saving without compression writes no object streams, which gives the classic
            // cross-reference table described above.
            doc.save(file.toFile(), CompressParameters.NO_COMPRESSION);
        }
        return file;
    }

    private List<String> outputs() throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting puts the names in a fixed order, so the tests can compare them directly with
            // a List.of in alphabetical order.
            return files.map(p -> p.getFileName().toString()).filter(n -> !n.endsWith(".pdf")).sorted().toList();
        }
    }

    private static void convert(String... args) {
        // The preemptive timeout runs main on another thread and fails the test after 60 seconds
        // instead of letting a stuck conversion hang the build; an exception thrown by main also
        // fails the test.
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> PdfConverter.main(args));
    }

    private void assertPagesDrawn(String prefix, int pages) throws IOException {
        // An exact count proves that no extra files are written, such as a file for a page beyond
        // the last one.
        assertEquals(pages, outputs().size(), outputs().toString());
        for (int i = 0; i < pages; i++) {
            // Multi-page output is named from the mask plus a dash and the zero-based page number,
            // so out.svg becomes out-0.svg, out-1.svg and so on.
            String svg = Files.readString(dir.resolve(prefix + "-" + i + ".svg"));
            assertTrue(svg.contains("<svg"), svg);
            // The filled rectangle in red, and the stroked one in blue.
            assertTrue(svg.contains("=\"red\"") && svg.contains("=\"blue\""), svg);
            // The root takes the page's size.
            String root = svg.substring(svg.indexOf("<svg"), svg.indexOf('>', svg.indexOf("<svg")));
            // The leading spaces stop a match on attributes such as stroke-width="300".
            assertTrue(root.contains(" width=\"300\"") && root.contains(" height=\"200\""), root);
        }
    }

    @Test
    void pdfboxWritesOneSvgPerPage() throws IOException {
        Path in = pdf("in.pdf", 2);
        convert("-engine=pdfbox", in.toString(), dir.resolve("out.svg").toString());
        assertPagesDrawn("out", 2);
    }

    @Test
    void pdfRendererIsTheDefaultEngine() throws IOException {
        Path in = pdf("in.pdf", 3);
        convert(in.toString(), dir.resolve("out.svg").toString());
        assertPagesDrawn("out", 3);
    }

    @Test
    void startAndCountChooseThePagesAndKeepTheirNumbers() throws IOException {
        Path in = pdf("in.pdf", 4);
        // Of four pages, start 1 and count 2 choose pages 1 and 2; the names keep those page
        // numbers, and a mask ending in an underscore gets the number with no dash.
        convert("-engine=pdfbox", "-start=1", "-count=2", in.toString(), dir.resolve("part_.svg").toString());
        assertEquals(List.of("part_1.svg", "part_2.svg"), outputs());
    }

    @Test
    void outputNamesFollowTheMask() throws IOException {
        convert("-engine=pdfbox", pdf("one.pdf", 1).toString(), dir.resolve("single.svg").toString());
        // With no outfile the input's own name is the mask.
        convert("-engine=pdfbox", pdf("two.pdf", 2).toString());
        // -output=svg together with the .svgz extension gives a gzip-compressed file; count 1
        // keeps only page 0 of the three.
        convert("-engine=pdfbox", "-output=svg", "-count=1", pdf("three.pdf", 3).toString(), dir.resolve("z.svgz").toString());
        // A one-page input keeps the exact name given, while two.pdf, which has no outfile, is
        // written beside its input as two-0.svg and two-1.svg.
        assertEquals(List.of("single.svg", "two-0.svg", "two-1.svg", "z-0.svgz"), outputs());
        try (InputStream gz = new GZIPInputStream(Files.newInputStream(dir.resolve("z-0.svgz")))) {
            assertTrue(new String(gz.readAllBytes(), StandardCharsets.UTF_8).contains("<svg"));
        }
    }

    @Test
    void aFileThatIsNoPdfConvertsNothing() throws IOException {
        File junk = dir.resolve("junk.pdf").toFile();
        Files.writeString(junk.toPath(), "no pdf here");
        convert(junk.getPath(), dir.resolve("out.svg").toString());
        // Both engines are tried on the same junk; neither may write a file or let an exception
        // escape main.
        convert("-engine=pdfbox", junk.getPath(), dir.resolve("out.svg").toString());
        assertEquals(List.of(), outputs());
    }
}
