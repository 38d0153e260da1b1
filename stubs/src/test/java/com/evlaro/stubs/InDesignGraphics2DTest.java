/*
 * Checks which host calls InDesignGraphics2D produces. Each test opens a native port through
 * HostStandIn, draws on a graphics bound to it, closes the port and splits the recorded text into
 * one call per line for the assertions. initKit runs once before all tests.
 */
package com.evlaro.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evlaro.common.InDesignGraphics2D;
import com.evlaro.common.InDesignWrapper;
import com.evlaro.common.ReversePathIterator;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GradientPaint;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules by which Java2D calls become the host's native calls.
 */
class InDesignGraphics2DTest {

    @BeforeAll
    static void startKit() {
        // The kit hands the graphics its logger.
        assertTrue(InDesignWrapper.initKit("SvgKit", System.getProperty("install.dir")));
    }

    private static List<String> record(boolean underFlattening, Consumer<InDesignGraphics2D> drawing) {
        long port = HostStandIn.openPort();
        drawing.accept(new InDesignGraphics2D(port, 0, 0, underFlattening, 0));
        return Arrays.asList(HostStandIn.closePort(port).split("\n"));
    }

    @Test
    void blackGoesOutAsKAndPartialAlphaAsOpacity() {
        List<String> calls = record(false, g -> {
            g.fill(new Rectangle(0, 0, 1, 1));
            g.setColor(new Color(0, 0, 0, 51));
            g.fill(new Rectangle(0, 0, 1, 1));
            g.setColor(new Color(255, 0, 0));
            g.fillRect(0, 0, 1, 1);
            g.setColor(new Color(255, 0, 0, 0));
            g.fillRect(0, 0, 1, 1);
        });
        assertEquals(List.of("setCmykColor 0 0 0 1", "setOpacity 1 true",
                "setRgbColor 0 0 0", "setOpacity 0.2 true",
                "setRgbColor 1 0 0", "setOpacity 1 true",
                "setRgbColor 1 0 0", "setOpacity 0 true"),
                calls.stream().filter(c -> c.startsWith("set")).toList());
    }

    @Test
    void strokesTheHostCannotDrawAreFilledAsOutlines() {
        List<String> uniform = record(false, g -> {
            g.scale(2, 2);
            g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL, 10, new float[]{4, 2}, 1));
            g.drawLine(0, 0, 10, 0);
        });
        assertTrue(uniform.containsAll(List.of("setDash 2 8 4 phase 2", "setLineCap 1", "setLineJoin 2",
                "setLineWidth 6", "moveTo 0 0", "lineTo 20 0", "stroke")), uniform.toString());

        List<String> rotated = record(false, g -> {
            g.rotate(Math.PI / 6);
            g.setStroke(new BasicStroke(2));
            g.drawLine(0, 0, 10, 0);
        });
        assertTrue(rotated.contains("setLineWidth 2") && rotated.contains("stroke"), rotated.toString());

        List<String> stretched = record(false, g -> {
            g.scale(2, 1);
            g.drawLine(0, 0, 10, 0);
        });
        assertTrue(stretched.contains("setLineWidth 0.1") && stretched.contains("fill"), stretched.toString());
        assertFalse(stretched.contains("stroke"), stretched.toString());
    }

    @Test
    void quadraticSegmentsBecomeCubicCurves() {
        Path2D.Double quad = new Path2D.Double();
        quad.moveTo(0, 0);
        quad.quadTo(3, 3, 6, 0);
        List<String> calls = record(false, g -> g.fill(quad));
        assertTrue(calls.contains("curveTo 2 2 4 2 6 0"), calls.toString());
    }

    @Test
    void aChildGraphicsKeepsPaintStrokeAndFont() {
        List<String> calls = record(false, g -> {
            g.setColor(Color.red);
            g.setStroke(new BasicStroke(3));
            g.setFont(new Font(Font.SERIF, Font.BOLD, 10));
            Graphics child = g.create();
            child.drawLine(0, 0, 1, 0);
            child.drawString("x", 0, 0);
        });
        assertTrue(calls.containsAll(List.of("setRgbColor 1 0 0", "setLineWidth 3", "selectFont Serif.bold 10 1")),
                calls.toString());
    }

    @Test
    void customCompositesArriveAsImagesOfTheShapeInItsColour() {
        Composite source = AlphaComposite.Src::createContext;
        List<String> calls = record(false, g -> {
            g.setComposite(source);
            g.setColor(Color.red);
            g.fill(new Rectangle(10, 20, 2, 2));
            // An empty shape draws nothing.
            g.fill(new Rectangle(10, 20, 5, 0));
        });
        assertTrue(calls.contains("image 10 20 2 2 [1 0 0 1 0 0] pixels 4 first ffff0000"), calls.toString());
        assertEquals(1, calls.stream().filter(c -> c.startsWith("image")).count(), calls.toString());
        assertEquals(calls.stream().filter("gSave"::equals).count(), calls.stream().filter("gRestore"::equals).count());
    }

    @Test
    void gradientsArriveAsImagesClippedToTheShape() {
        List<String> calls = record(false, g -> {
            g.setPaint(new GradientPaint(0, 0, Color.red, 10, 0, Color.blue));
            g.fill(new Rectangle(0, 0, 10, 5));
        });
        assertTrue(calls.contains("image 0 0 10 5 [1 0 0 1 0 0] pixels 50 first ffff0000"), calls.toString());
        assertTrue(calls.contains("clip") && !calls.contains("fill"), calls.toString());
    }

    @Test
    void clipsIntersectInUserSpaceAndFollowTheTransform() {
        List<String> calls = record(false, g -> {
            g.translate(100, 0);
            g.setClip(0, 0, 20, 20);
            g.clip(new Rectangle(10, 10, 20, 20));
            g.scale(2, 2);
            g.fill(new Rectangle(0, 0, 1, 1));
        });
        // The clip is the square 110,10 to 120,20 in device space.
        List<String> clip = calls.subList(2, calls.indexOf("clip"));
        assertTrue(clip.containsAll(List.of("moveTo 110 10", "lineTo 120 10", "lineTo 120 20", "lineTo 110 20")), calls.toString());
        assertTrue(calls.containsAll(List.of("moveTo 100 0", "lineTo 102 0", "lineTo 102 2")), calls.toString());
    }

    @Test
    void flatteningReversesOnlyCounterclockwiseClips() {
        Path2D.Double counterclockwise = new Path2D.Double();
        counterclockwise.moveTo(0, 0);
        counterclockwise.lineTo(10, 0);
        counterclockwise.lineTo(10, 10);
        counterclockwise.closePath();
        Path2D.Double clockwise = new Path2D.Double();
        clockwise.append(ReversePathIterator.getReversePathIterator(counterclockwise, null), false);

        for (Path2D.Double clip : List.of(counterclockwise, clockwise)) {
            List<String> calls = record(true, g -> {
                g.setClip(clip);
                g.fill(new Rectangle(0, 0, 10, 10));
            });
            assertEquals(List.of("moveTo 10 10", "lineTo 10 0", "lineTo 0 0", "closePath"), calls.subList(2, 6));
        }
    }

    @Test
    void imagesAreScaledThroughTheTransform() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xFF00FF00);
        List<String> calls = record(false, g -> g.drawImage(image, 5, 6, 20, 10, null));
        assertTrue(calls.contains("image 0 0 2 1 [10 0 0 10 5 6] pixels 2 first ff00ff00"), calls.toString());

        // Drawn straight at another size, the image is scaled to it: 4 x 4 to 1 x 1 takes pixel 2,2.
        BufferedImage square = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
        square.setRGB(0, 0, 0xFF00FF00);
        square.setRGB(2, 2, 0xFFFF0000);
        calls = record(false, g -> g.drawImage(square, 5, 6, 1, 1, null, null));
        assertTrue(calls.contains("image 5 6 1 1 [1 0 0 1 0 0] pixels 1 first ffff0000"), calls.toString());
    }

    @Test
    void textSelectsShowsAndReleasesTheFont() {
        List<String> calls = record(false, g -> g.drawString("Hello", 3, 4));
        assertTrue(calls.containsAll(List.of("selectFont Dialog.plain 12 0", "show 3 4 Hello", "releaseFont Dialog.plain")),
                calls.toString());
        assertEquals(calls.stream().filter("gSave"::equals).count(), calls.stream().filter("gRestore"::equals).count());

        // Under a transform, position and size go out in device space, as paths do.
        calls = record(false, g -> {
            g.translate(10, 0);
            g.scale(2, 2);
            g.drawString("Hello", 3, 4);
        });
        assertTrue(calls.containsAll(List.of("selectFont Dialog.plain 24 0", "show 16 8 Hello")), calls.toString());
    }
}
