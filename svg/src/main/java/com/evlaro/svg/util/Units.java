package com.evlaro.svg.util;

import org.jspecify.annotations.NonNull;

public enum Units {
    Em, //font size of an element
    Ex, //x-height of the font of an element
    Inch,
    Centimeter,
    Millimeter,
    Point,
    Pica,
    Pixel,
    Percent,
    ;

    /**
     * Matching is exact and case-sensitive, so "PX" or " px" throws. An empty suffix, as from a
     * bare number, is read as pixels.
     */
    public static Units parseString(@NonNull String stringRepresentation){
        return switch (stringRepresentation) {
            case "em" -> Em;
            case "ex" -> Ex;
            case "in" -> Inch;
            case "cm" -> Centimeter;
            case "mm" -> Millimeter;
            case "pt" -> Point;
            case "pc" -> Pica;
            case "px" , "" -> Pixel; // In SVG a user unit is same as a pixel.
            case "%" -> Units.Percent;
            default -> throw new IllegalArgumentException("stringRepresentation doesn't contain valid characters for converting into " + Units.class.getName());
        };
    }
}
