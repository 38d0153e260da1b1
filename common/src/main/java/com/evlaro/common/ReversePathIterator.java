package com.evlaro.common;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * Traces every subpath of a shape backwards: the same points and segments in reverse order, so a
 * counterclockwise outline becomes clockwise. Subpaths keep their order and their closing, and the
 * winding rule is kept.
 */
public final class ReversePathIterator {

    private ReversePathIterator() {
    }

    public static PathIterator getReversePathIterator(Shape shape, AffineTransform at) {
        PathIterator pi = shape.getPathIterator(at);
        Path2D.Double reversed = new Path2D.Double(pi.getWindingRule());
        // One subpath at a time: its segment types, their coordinates and whether it was closed.
        List<Integer> types = new ArrayList<>();
        List<double[]> coords = new ArrayList<>();
        double[] start = null;
        final double[] c = new double[6];
        for (; !pi.isDone(); pi.next()) {
            int type = pi.currentSegment(c);
            if (type == PathIterator.SEG_MOVETO) {
                appendReversed(reversed, types, coords, false);
                start = new double[]{c[0], c[1]};
                types.add(type);
                coords.add(start);
            } else if (type == PathIterator.SEG_CLOSE) {
                appendReversed(reversed, types, coords, true);
            } else {
                // A segment after a close starts a new subpath at the last move.
                if (types.isEmpty() && start != null) {
                    types.add(PathIterator.SEG_MOVETO);
                    coords.add(start);
                }
                int n = type == PathIterator.SEG_LINETO ? 2 : type == PathIterator.SEG_QUADTO ? 4 : 6;
                double[] points = new double[n];
                System.arraycopy(c, 0, points, 0, n);
                types.add(type);
                coords.add(points);
            }
        }
        appendReversed(reversed, types, coords, false);
        return reversed.getPathIterator(null);
    }

    /**
     * Appends the collected subpath backwards and empties the lists. Each segment is walked from
     * its end point to the end point of the one before, with its control points swapped.
     */
    private static void appendReversed(Path2D.Double path, List<Integer> types, List<double[]> coords,
                                       boolean closed) {
        if (types.isEmpty()) {
            return;
        }
        int last = types.size() - 1;
        double[] end = coords.get(last);
        path.moveTo(end[end.length - 2], end[end.length - 1]);
        for (int i = last; i > 0; i--) {
            double[] seg = coords.get(i);
            double[] previous = coords.get(i - 1);
            double px = previous[previous.length - 2];
            double py = previous[previous.length - 1];
            switch (types.get(i)) {
            case PathIterator.SEG_LINETO:
                path.lineTo(px, py);
                break;
            case PathIterator.SEG_QUADTO:
                path.quadTo(seg[0], seg[1], px, py);
                break;
            default:
                path.curveTo(seg[2], seg[3], seg[0], seg[1], px, py);
                break;
            }
        }
        if (closed) {
            path.closePath();
        }
        types.clear();
        coords.clear();
    }
}
