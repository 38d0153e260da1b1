/*
 * Tests that SVGSize.parseSvgSize reads a number with an optional unit suffix, and returns null
 * for unknown, wrongly cased or missing units and for null input.
 */
package com.evlaro.svg.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class SVGSizeTest {

    @Test
    void parsesNumberAndUnit() {
        // An e followed by a digit is an exponent, one followed by a letter starts the unit.
        assertEquals(new SVGSize(150, Units.Pixel), SVGSize.parseSvgSize("1.5e2px"));
        assertEquals(new SVGSize(3, Units.Em), SVGSize.parseSvgSize("3em"));
        assertEquals(new SVGSize(2, Units.Ex), SVGSize.parseSvgSize("2ex"));
        assertEquals(new SVGSize(50, Units.Percent), SVGSize.parseSvgSize("50%"));
        // A bare number with no suffix parses as pixels.
        assertEquals(new SVGSize(12, Units.Pixel), SVGSize.parseSvgSize("12"));
    }

    @Test
    void unknownOrMissingSizesGiveNull() {
        assertNull(SVGSize.parseSvgSize("5qq"));
        // Unit suffixes are matched case-sensitively, so uppercase PX is rejected.
        assertNull(SVGSize.parseSvgSize("5PX"));
        assertNull(SVGSize.parseSvgSize("px"));
        assertNull(SVGSize.parseSvgSize(null));
        // Zero fails the positivity check, just as a null result would.
        assertFalse(SVGSize.isNonNullAndPositive(SVGSize.parseSvgSize("0in")));
    }
}
