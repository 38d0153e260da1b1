/*
 * Models one run of text drawn on a Graphics2D: it picks a font, measures the run with TextLayout,
 * and keeps a widened hit box (maxBounds) plus the box before widening (firstCharBounds). Either
 * constructor sets the position first and then calls computeMetrics, which reads x and y, so that
 * order must hold. Neighbouring runs are combined with mergeLeft/mergeRight, which collect their
 * shaped primitives and bold words and recompute shapedBounds; correctMaxBoundsLeft uses that
 * union, so it is meaningful only after a merge. The style name is resolved lazily through ctx in
 * getStyle, and collapse drops the layout objects and the merge data.
 */
package com.evlaro.svg.text;

import com.sun.pdfview.AudibleTextInfo;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

public class TextPrimitive extends Primitive {
    private static final float LeadingMultiplier = 0.5f;
    /**
     * Fraction of the larger ascent used by computeTextGap: ascents 10 and 12 give 12 * 0.54 =
     * 6.48.
     */
    private static final float TextGap = 0.54f;
    private static final char knownQuotes[] = { '"', '\u201E', '\u201C', '\uFF02', '\u301E',
            '\u301D', '\u201D', '\u2018', '\u201B', '\u2019', '\u0149', '\u201A', '\'', '\uFF07', };
    private static final char knownDashes[] = { '\u21E3', '\u21E0', '\u21E2', '\u21E1', '\u2014',
            '\uFE31', '\u2013', '\uFE32', '\u2012', '\uFE4D', '\uFE49', '\uF6DE', '\u301C', '-', };
    public String textPiece;
    public Font font;
    public FontRenderContext frc;
    public TextLayout textLayout;
    public float x, y;
    public float org_x, org_y;
    public Rectangle2D maxBounds;
    public float advance, height, leading;
    public Primitive onTop;
    public String styleName;
    public String extraFontFamily;
    /**
     * Primitives collected into this run by merges, in order; null until the first addShaped.
     */
    public Vector<Primitive> shaped;
    public Rectangle2D shapedBounds;
    public float ascent, descent;
    public Rectangle2D firstCharBounds;
    public Vector<TextPrimitive> boldWords;

    public void addBoldWord(TextPrimitive word) {
        if (boldWords == null) {
            boldWords = new Vector<TextPrimitive>();
        }
        boldWords.add(word);
    }

    public void addShaped(Primitive primitive) {
        if (shaped == null) {
            shaped = new Vector<Primitive>();
        }
        shaped.add(primitive);
    }

    public boolean isQuote() {
        if (textPiece == null) {
            return false;
        }
        String x = textPiece.trim();
        return x.length() == 1 && isQuote(x.charAt(0));
    }

    public boolean isDash() {
        if (textPiece == null) {
            return false;
        }
        String x = textPiece.trim();
        return x.length() == 1 && isDash(x.charAt(0));
    }

    public boolean isSpace() {
        if (textPiece == null) {
            return false;
        }
        String x = textPiece.trim();
        // True only for a non-empty piece made of whitespace, such as " " or "\t"; an empty string
        // gives false.
        return x.length() == 0 && textPiece.length() > 0 ? true : false;
    }

    public void registerChars() {
        getStyle();
    }

    /**
     * If the last character is one of knownQuotes, the width of that character's own glyph box is
     * added: advance 20 and a glyph 3 wide give 23. textPiece must be non-null and frc must still
     * be set, so this is not usable after collapse.
     */
    public float getLastCharAdvance() {
        if (textPiece.length() > 0) {
            char cc = textPiece.charAt(textPiece.length() - 1);
            for (int jjk = 0; jjk < knownQuotes.length; jjk++) {
                if (cc == knownQuotes[jjk]) {
                    TextLayout tl = new TextLayout("" + cc, font, frc);
                    Rectangle2D rl = tl.getBounds();
                    return advance + (float) rl.getWidth();
                }
            }
        }
        return advance;
    }

    public float getFirstCharAdvance() {
        return advance;
    }

    /**
     * With no name yet, the style is found or created and only its name is stored, without
     * registering characters; once a name exists, the style is looked up, recreated if unknown,
     * and textPiece's characters are registered with it. A first call to registerChars therefore
     * only assigns the name.
     */
    public Style getStyle() {
        Style s = null;
        if (styleName == null) {
            s = ctx.findOrCreate(this);
            styleName = s.name;
            return s;
        }
        s = ctx.knownStyles.get(styleName);
        if (s == null) {
            s = ctx.findOrCreate(this);
            styleName = s.name;
        }
        s.registerChars(textPiece);
        return s;
    }

    /**
     * Either call may assign styleName on its primitive as a side effect.
     */
    public boolean hasEqualStyle(TextPrimitive p) {
        Style s1 = getStyle();
        Style s2 = p.getStyle();
        return s1.isEqual(s2);
    }

    /**
     * textPiece must be non-empty, because TextLayout rejects an empty string. Values from ai only
     * raise the measured metrics, never lower them, and ai.bounds replaces the measured box.
     */
    private void computeMetrics(AudibleTextInfo ai) {
        textLayout = new TextLayout(textPiece, font, frc);
        advance = textLayout.getAdvance();
        height = textLayout.getAscent() + textLayout.getDescent();
        leading = textLayout.getLeading();
        ascent = textLayout.getAscent();
        descent = textLayout.getDescent();
        maxBounds = textLayout.getBounds();
        if (ai != null) {
            maxBounds = ai.bounds;
            if (ascent < ai.ascent) {
                ascent = ai.ascent;
            }
            if (descent < ai.descent) {
                descent = ai.descent;
            }
            if (advance < ai.advance) {
                advance = ai.advance;
            }
            if (height < ai.height) {
                height = ai.height;
            }
            if (leading < ai.leading) {
                leading = ai.leading;
            }
        } else if (maxBounds.getWidth() < 1.0) {
            try {
                textLayout = new TextLayout(textPiece + " ", font, frc);
                maxBounds = textLayout.getBounds();
            } catch (Exception e) {
            }
        }
        // Extra width on the right side: 1.5 times the advance, or 2.5 times for a single space.
        float rightMaxGap = advance + advance / 2.0f;
        if (" ".equals(textPiece)) {
            rightMaxGap += advance;
            // A space whose box misses the pen point gets a box starting at the point, top at the
            // ascent, half the line height tall.
            if (!maxBounds.contains(x, y)) {
                maxBounds = new Rectangle2D.Double(x, y - ascent, maxBounds.getWidth(), height / 2);
            }
        }
        // Boxes shorter than half the line height are stretched to full height from their top
        // edge, except for whitespace runs.
        if (maxBounds.getHeight() < height / 2 && !isSpace()) {
            maxBounds = new Rectangle2D.Double(maxBounds.getX(), maxBounds.getY(), maxBounds
                    .getWidth(), height);
        }
        firstCharBounds = new Rectangle2D.Double(maxBounds.getX(), maxBounds.getY(), maxBounds
                .getWidth(), maxBounds.getHeight());
        // widen the bounds by the advance on both sides and half the leading above and below
        maxBounds = new Rectangle2D.Double(maxBounds.getX() - advance, maxBounds.getY() - leading
                * 0.5f, maxBounds.getWidth() + advance + rightMaxGap, maxBounds.getHeight() + 2.0f
                * leading * 0.5f);
        // Metrics have changed, so the next getStyle must find or create a style again instead of
        // reusing the old name.
        styleName = null;
    }

    /**
     * Keeps the untransformed coordinates in org_x/org_y and stores the point mapped through xform
     * in x and y.
     */
    private void init(float x, float y) {
        org_x = x;
        org_y = y;
        Point2D src = new Point2D.Float(x, y);
        Point2D dst = new Point2D.Float(x, y);
        xform.transform(src, dst);
        this.x = (float) dst.getX();
        this.y = (float) dst.getY();
    }

    /**
     * Scores two font names from 0 to 1: equal names score 1, one name containing the other scores
     * the length ratio, for example "Arial" inside "ArialMT" gives 5/7, about 0.71, and anything
     * else scores 0.
     */
    private float computeMatchInNames(String s1, String s2) {
        if (s1 == s2) {
            return 1.0f;
        }
        if (s1 == null || s2 == null) {
            return 0.0f;
        }
        if (s1.equals(s2)) {
            return 1.0f;
        }
        if (s2.contains(s1)) {
            return s1.length() / (float) s2.length();
        }
        if (s1.contains(s2)) {
            return s2.length() / (float) s1.length();
        }
        return 0.0f;
    }

    /**
     * ai must be non-null; its transform is applied after the graphics transform in at2, and its x
     * and y are used as given rather than passed through init.
     */
    public TextPrimitive(Graphics2D gr, String text, AudibleTextInfo ai) {
        super(gr, null);
        frc = gr.getFontRenderContext();
        AffineTransform at2 = new AffineTransform(xform);
        at2.concatenate(ai.xform);
        firstCharBounds = ai.bounds;
        font = ai.font == null ? null : ai.font.deriveFont(at2);
        if (font == null && ai.fontFamily != null) {
            try {
                Font systemFonts[] = GraphicsEnvironment.getLocalGraphicsEnvironment()
                        .getAllFonts();
                float bestMatch = 0.0f;
                int matchedJ = -1;
                // For each font an exact match on any of its four names takes it at once, even if
                // an earlier font had a partial score; otherwise the best partial score is
                // tracked.
                for (int j = 0; j < systemFonts.length; j++) {
                    String name = systemFonts[j].getName();
                    String psname = systemFonts[j].getPSName();
                    String family = systemFonts[j].getFamily();
                    String fontn = systemFonts[j].getFontName();
                    if (name == null) {
                        name = "";
                    }
                    if (psname == null) {
                        psname = "";
                    }
                    if (family == null) {
                        family = "";
                    }
                    if (fontn == null) {
                        fontn = "";
                    }
                    if (name.equals(ai.fontFamily) || psname.equals(ai.fontFamily)
                            || family.equals(ai.fontFamily) || fontn.equals(ai.fontFamily)) {
                        font = systemFonts[j].deriveFont(at2);
                        break;
                    }
                    float match1 = computeMatchInNames(name, ai.fontFamily);
                    float match2 = computeMatchInNames(psname, ai.fontFamily);
                    float match3 = computeMatchInNames(family, ai.fontFamily);
                    float match4 = computeMatchInNames(fontn, ai.fontFamily);
                    float match = Math.max(match1, Math.max(match2, Math.max(match3, match4)));
                    if (match > bestMatch) {
                        bestMatch = match;
                        matchedJ = j;
                    }
                }
                // A partial match is used only when it scores above 0.5 and no exact match was
                // found.
                if (matchedJ >= 0 && bestMatch > 0.5f && font == null) {
                    font = systemFonts[matchedJ].deriveFont(at2);
                }
            } catch (Throwable t) {
            }
        }
        if (font == null) {
            // Font.getFont(String) reads a system property of that name and gives null when it is
            // unset. The last step always yields a font of size 1, like the system fonts, sized
            // through at2.
            font = Font.getFont("Helvetica");
            if (font == null) {
                font = Font.getFont("Dialog");
            }
            if (font == null) {
                font = new Font("Helvetica", Font.BOLD, 1);
            }
            font = font.deriveFont(at2);
        }
        if (ai.fontFamily != null) {
            extraFontFamily = ai.fontFamily;
        }
        onTop = null;
        textPiece = text;
        shape = clip;
        // org_x and org_y stay 0 here, because init is not called for this constructor.
        org_x = 0;
        org_y = 0;
        x = ai.x;
        y = ai.y;
        ascent = ai.ascent;
        computeMetrics(ai);
        shaped = null;
        shapedBounds = null;
    }

    public TextPrimitive(Graphics2D gr, String text, float x, float y) {
        super(gr, null);
        frc = gr.getFontRenderContext();
        // The current graphics font is derived through xform, so glyphs are sized and placed in
        // device space like the transformed point.
        font = gr.getFont().deriveFont(xform);
        shape = clip;
        onTop = null;
        textPiece = text;
        init(x, y);
        computeMetrics(null);
        shaped = null;
        shapedBounds = null;
        // Discards the copy made by computeMetrics, so correctMaxBoundsLeft never adjusts or caps
        // it for this kind of primitive.
        firstCharBounds = null;
    }

    /**
     * Drops the render context, layout and merge data, recursing into onTop and every bold word;
     * metrics, maxBounds and styleName are kept.
     */
    public void collapse() {
        frc = null;
        textLayout = null;
        if (onTop != null) {
            onTop.collapse();
        }
        shaped = null;
        shapedBounds = null;
        firstCharBounds = null;
        for (int j = 0; boldWords != null && j < boldWords.size(); j++) {
            boldWords.get(j).collapse();
        }
    }

    /**
     * Appends nt's shapes and bold words after this run's own, then rebuilds the union box.
     */
    public void mergeRight(TextPrimitive nt) {
        for (int j = 0; nt.shaped != null && j < nt.shaped.size(); j++) {
            addShaped(nt.shaped.get(j));
        }
        for (int j = 0; nt.boldWords != null && j < nt.boldWords.size(); j++) {
            addBoldWord(nt.boldWords.get(j));
        }
        computeShapedBounds();
    }

    /**
     * nt's shapes are placed before this run's own, but its bold words are still appended at the
     * end. shaped becomes non-null even when both lists are empty; computeShapedBounds then sets
     * shapedBounds to null.
     */
    public void mergeLeft(TextPrimitive nt) {
        Vector<Primitive> oldshaped = shaped;
        shaped = new Vector<Primitive>();
        for (int j = 0; nt.shaped != null && j < nt.shaped.size(); j++) {
            addShaped(nt.shaped.get(j));
        }
        for (int j = 0; oldshaped != null && j < oldshaped.size(); j++) {
            addShaped(oldshaped.get(j));
        }
        for (int j = 0; nt.boldWords != null && j < nt.boldWords.size(); j++) {
            addBoldWord(nt.boldWords.get(j));
        }
        computeShapedBounds();
    }

    private void computeShapedBounds() {
        if (shaped == null || shaped.size() == 0) {
            shapedBounds = null;
            return;
        }
        // A copy, so the union leaves the first shape's own bounds alone.
        Rectangle2D r = (Rectangle2D) shaped.get(0).bounds.clone();
        for (int j = 1; j < shaped.size(); j++) {
            Rectangle2D rr = shaped.get(j).bounds;
            // Union written into r itself, growing it one shape at a time.
            Rectangle2D.union(r, rr, r);
        }
        shapedBounds = r;
    }

    public String toString() {
        return "Text<'" + textPiece + "', shaped=" + shapedBounds + ", max=" + maxBounds
                + ", coords=" + x + ", " + y + ", metrics=<ascent=" + ascent + ", descent="
                + descent + ", height=" + height + ", leading=" + leading + ", advance=" + advance
                + ", shapes=" + (shaped == null ? 0 : shaped.size()) + ">, style=" + styleName
                + ">";
    }

    /**
     * maxBounds.getX() + advance is the left edge before widening. If that edge lies more than
     * half an advance right of the shapes, the box, x and firstCharBounds move left by the
     * difference. Example: box x 90, advance 10, shapes at 92 give diffX 8, which exceeds 5, so
     * the box starts at 82 and is 8 wider.
     */
    public void correctMaxBoundsLeft() {
        if (shapedBounds == null) {
            return;
        }
        double diffX = maxBounds.getX() + advance - shapedBounds.getX();
        if (diffX > advance / 2.0f) {
            maxBounds = new Rectangle2D.Double(maxBounds.getX() - diffX, maxBounds.getY(),
                    maxBounds.getWidth() + diffX, maxBounds.getHeight());
            x -= diffX;
            // A primitive built from coordinates has no firstCharBounds.
            if (firstCharBounds != null) {
                firstCharBounds = new Rectangle2D.Double(firstCharBounds.getX() - diffX, firstCharBounds
                        .getY(), firstCharBounds.getWidth(), firstCharBounds.getHeight());
            }
        }
        // A first-character box taller than 1.5 line heights is cut to one line height: height 12
        // turns a 20-tall box into 12.
        if (firstCharBounds != null && firstCharBounds.getHeight() > height * 3.0f / 2.0f) {
            firstCharBounds = new Rectangle2D.Double(firstCharBounds.getX(), firstCharBounds.getY(),
                    firstCharBounds.getWidth(), height);
        }
    }

    public static float computeTextGap(TextPrimitive nt, TextPrimitive ot) {
        return Math.max(nt.ascent, ot.ascent) * TextGap;
    }

    public static boolean compatibleSizes(TextPrimitive a, TextPrimitive b) {
        // Heights may differ by at most 10% of the larger one: 10 and 11 pass (about 0.09), 10 and
        // 12 fail (about 0.17). Two zero heights give 0/0, which is NaN and fails.
        return (Math.abs(a.height - b.height) / Math.max(a.height, b.height)) <= 0.1f;
    }

    public static boolean isQuote(char cc) {
        for (int jjk = 0; jjk < knownQuotes.length; jjk++) {
            if (cc == knownQuotes[jjk]) {
                return true;
            }
        }
        return false;
    }

    public static boolean isDash(char cc) {
        for (int jjk = 0; jjk < knownDashes.length; jjk++) {
            if (cc == knownDashes[jjk]) {
                return true;
            }
        }
        return false;
    }
}
