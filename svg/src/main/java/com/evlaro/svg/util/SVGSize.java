/*
 * Splits an SVG length string into a number and a unit, returning null when either part fails to
 * parse.
 */
package com.evlaro.svg.util;

public record SVGSize (double value, Units unitOfMeasure){

    public static SVGSize parseSvgSize(String sizeStr) {
        try {
            int unitsIndex = sizeStr.length();
            for (int i = 0; i < unitsIndex; i++) {
                char currCh = sizeStr.charAt(i);
                // The first % or letter starts the unit and cuts the loop short, except e/E before
                // a non-letter; "1.5e3px" gives 1.5e3 and px, "10em" splits at 2.
                if (currCh == '%'
                        || Character.isLetter(currCh)
                        && (currCh != 'e' && currCh != 'E' || i < unitsIndex - 1 && Character
                    .isLetter(sizeStr.charAt(i + 1)))) {
                    unitsIndex = i;
                }
            }
            double size = Double.parseDouble(sizeStr.substring(0, unitsIndex));
            Units measureUnit = Units.parseString(sizeStr.substring(unitsIndex));
            return new SVGSize(size, measureUnit);
        } catch (Exception e) {
            // Null input, a bad number or an unknown unit all end here.
            return null;
        }
    }

    public static boolean isNonNullAndPositive(SVGSize szToTest) {
        return szToTest != null && szToTest.value() > 0;
    }
}
