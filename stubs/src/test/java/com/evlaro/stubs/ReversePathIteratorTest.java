package com.evlaro.stubs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evlaro.common.ReversePathIterator;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReversePathIteratorTest {

    private static List<String> segments(PathIterator it) {
        List<String> out = new ArrayList<>();
        double[] c = new double[6];
        for (; !it.isDone(); it.next()) {
            int type = it.currentSegment(c);
            int n = switch (type) {
                case PathIterator.SEG_CLOSE -> 0;
                case PathIterator.SEG_QUADTO -> 4;
                case PathIterator.SEG_CUBICTO -> 6;
                default -> 2;
            };
            out.add(type + " " + Arrays.toString(Arrays.copyOf(c, n)));
        }
        return out;
    }

    @Test
    void tracesEachSubpathBackwards() {
        Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        path.moveTo(0, 0);
        path.lineTo(10, 0);
        path.quadTo(15, 5, 10, 10);
        path.curveTo(8, 12, 2, 12, 0, 10);
        path.closePath();
        path.moveTo(20, 20);
        path.lineTo(30, 20);
        path.lineTo(30, 30);

        Path2D.Double expected = new Path2D.Double();
        expected.moveTo(5, 15);
        expected.curveTo(7, 17, 13, 17, 15, 15);
        expected.quadTo(20, 10, 15, 5);
        expected.lineTo(5, 5);
        expected.closePath();
        expected.moveTo(35, 35);
        expected.lineTo(35, 25);
        expected.lineTo(25, 25);

        PathIterator reversed = ReversePathIterator.getReversePathIterator(path, AffineTransform.getTranslateInstance(5, 5));
        assertEquals(PathIterator.WIND_EVEN_ODD, reversed.getWindingRule());
        assertEquals(segments(expected.getPathIterator(null)), segments(reversed));
    }
}
