/*
 * Copies a text piece's color, font and height into a style whose name serves as its identity, and
 * gathers every character drawn in that style.
 */
package com.evlaro.svg.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.util.HashSet;

/**
 * Presents information about font and color of the text
 */

public class Style {

	public Font font;
	public Color color;
	public FontRenderContext frc;
	public String name;
	public String nameRef;

	public String extraFontFamily;
	public String colorDef, fontKey;
	public HashSet<Character> knownChars = new HashSet<Character>();

	public Style(TextPrimitive p) {
		super();
		color = p.color;
		font = p.font;
		frc = p.frc;
		extraFontFamily = p.extraFontFamily;

		{
			// The alpha byte is dropped and the hex has no leading zeros, so 0xFF0000 gives
			// "#ff0000" but 0x0000FF gives "#ff".
			colorDef = (color == null)
				? ""
				: "#" + Integer.toHexString(color.getRGB() & 0xFFFFFF);

			fontKey = (font == null)
				? ((extraFontFamily == null) ? "" : extraFontFamily)
				: HtmlFont.getDesc(font, p.extraFontFamily);
		}

		registerChars(p.textPiece);

		// The height is rounded and then floored to an even number, so heights 12.6 and 13.4 both
		// become 12.
		name = fontKey + colorDef + "-" +
			((Math.round(p.height) / 2) * 2);

		if (name.length() < 1) {
			name = "unknown";
		}
	}

	public String toString() {
		return "Style<" + name + ">";
	}

	public void registerChars(String s) {
		if (s == null)
			return;
		for (int j=0; j<s.length(); j++) {
			char c = s.charAt(j);
			knownChars.add(c);
		}
	}

	/**
	 * Styles with the same name count as equal even when built from different pieces.
	 */
	public boolean isEqual(Style p) {
		return (name.equals(p.name));
	}

	public boolean equals(Object s) {
		if (!(s instanceof Style))
			return false;
		return isEqual((Style) s);
	}
}
