/*
 * Converts an HTML fragment into a minimal RTF document using an XML pull parser.
 * htmlToRtfDocument walks the parse events, and each non-whitespace text run adds one color-table
 * entry via colorToRtf and one paragraph via buildRtfRun. The static colorIndex keeps run n
 * pointing at table entry n. The style applied to a run is the last style attribute seen on any
 * earlier tag. The last src attribute is left in the public static srcUrl, which ClipDataRetriever
 * reads to fetch an image, and both statics are reset at the start of every conversion.
 */
package app.clipboard;

import android.graphics.Color;

import com.vmware.view.client.android.Logger;
import com.vmware.view.client.android.util.Utility;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RtfConverter {
    private static final String FONT_SIZE_REX = "font-size:(\\s?)[0-9]*";
    private static final String FONT_STYLE_ITALIC = "italic";
    private static final String FONT_STYLE_REX = "font-style:(\\s?)[a-z]*";
    private static final String FONT_WEIGHT_REX = "font-weight:(\\s?)([0-9a-z]*)";
    private static final String RGB_COLOR_REX_GLOBAL = "(?<=\\()[,\\.\\s\\d]+(?=\\))";
    private static final String RGB_COLOR_REX_LOCAL = "(?<!background-)color: rgb(.*?)\\);";
    private static final String TEXT_DECORATION_REX = "text-decoration:(\\s?)[a-z]*";
    private static final String TEXT_DECORATION_UNDERLINE_NONE = "none";
    private static final String TEXT_DECORATION_UNDERLINE_RTF = "\\ul ";
    private static final String TEXT_DECORATION_UNDERLINE_RTF_NONE = "\\ulnone ";
    private static final String TRANSPARENT_COLOR_REX = "(?<!background-)color:#[0-9a-fA-F]*";
    /**
     * Reset to 1 per document and incremented once per text run, so \cf numbers match color-table
     * entries; entry 0 is the empty default.
     */
    private static int colorIndex;
    private static final String TAG = "RTFHelper";
    /**
     * Set during parsing, then read and cleared by ClipDataRetriever.loadImageFromUrl.
     */
    public static String srcUrl = null;
    private static final String[] boldWeights = {"700", "bold"};
    /**
     * Together these ranges cover every char value, so every character is escaped.
     */
    private static final int[][] unicodeRanges = {new int[]{0, 255}, new int[]{256, 32767}, new int[]{32768, 65535}};

    private static String escapeRtf(String input) {
        if (input == null || input.length() == 0) {
            return input;
        }
        StringBuilder output = new StringBuilder();
        char[] inputArr = input.toCharArray();
        for (char c : inputArr) {
            int[] range = null;
            for (int[] ranges : unicodeRanges) {
                if (ranges[0] <= c && c <= ranges[1]) {
                    range = ranges;
                }
            }
            if (range != null) {
                // Examples: 'A' (65) becomes \'41, and 233 becomes \'e9.
                if (range[0] == 0) {
                    output.append("\\'");
                    output.append(String.format("%02x", (int) c));
                } else {
                    String unicode = Integer.toHexString(c);
                    Integer unicodeInt = Integer.parseInt(unicode, 16);
                    if (range[0] == 256) {
                        output.append("\\uc1\\u");
                        output.append(unicodeInt);
                        output.append("*");
                    } else if (range[0] == 32768) {
                        // RTF \\u takes a signed 16-bit value
                        output.append("\\uc1\\u");
                        output.append(unicodeInt.intValue() - 65536);
                        output.append("*");
                    }
                }
            } else {
                output.append(c);
            }
        }
        return output.toString();
    }

    private static String buildRtfRun(String style, String content) {
        // Each run begins a new paragraph; the formatting words below are added only for
        // properties found in the style.
        String result = "\\par ";
        String fontSizeStr = Utility.findMatch(style, FONT_SIZE_REX);
        String fontStyleStr = Utility.findMatch(style, FONT_STYLE_REX);
        String fontWeightStr = Utility.findMatch(style, FONT_WEIGHT_REX);
        String textDecoration = Utility.findMatch(style, TEXT_DECORATION_REX);
        if (textDecoration != null) {
            // Whitespace is removed, then the property name is skipped: "text-decoration:" is 16
            // characters, so "text-decoration: underline" gives "underline". Other values add
            // nothing.
            String decoration = textDecoration.replaceAll("\\s+", "").substring(16);
            if (decoration.equals("underline")) {
                result = result + TEXT_DECORATION_UNDERLINE_RTF;
            } else if (decoration.equals(TEXT_DECORATION_UNDERLINE_NONE)) {
                result = result + TEXT_DECORATION_UNDERLINE_RTF_NONE;
            }
        }
        if (fontStyleStr != null) {
            // Any matched font-style other than italic, such as normal, turns italics off with
            // \i0.
            String fontStyle = fontStyleStr.replaceAll("\\s+", "").substring(11);
            if (fontStyle.equals(FONT_STYLE_ITALIC)) {
                result = result + "\\i ";
            } else {
                result = result + "\\i0 ";
            }
        }
        if (fontWeightStr != null) {
            // Only 700 or bold turn bold on; another matched weight such as 400 writes \b0.
            String weight = fontWeightStr.replaceAll("\\s+", "").substring(12);
            if (Arrays.asList(boldWeights).contains(weight)) {
                result = result + "\\b ";
            } else {
                result = result + "\\b0 ";
            }
        }
        // The run always gets a \cf reference, even when colorToRtf wrote an empty entry for it.
        String result2 = result + "\\cf" + colorIndex + " ";
        int colorIndex2 = colorIndex;
        colorIndex = colorIndex2 + 1;
        String result3 = result2;
        if (fontSizeStr != null) {
            // The regex takes digits only, so "font-size: 14px" yields \fs14. The escaped content
            // that follows always starts with a backslash, which ends the control word.
            result3 = result3 + "\\fs" + fontSizeStr.replaceAll("\\s+", "").substring(10);
        }
        return (result3 + escapeRtf(content)) + "\n";
    }

    private static String colorToRtf(String style) {
        String color = "";
        // A hex color wins over rgb(), and the lookbehind skips background-color. Example:
        // "color:#ff0000" gives \red255\green0\blue0; a parse failure leaves color empty.
        String matchedColor = Utility.findMatch(style, TRANSPARENT_COLOR_REX);
        if (matchedColor != null) {
            try {
                int interColor = Color.parseColor(matchedColor.substring(6));
                color = "\\red" + Color.red(interColor) + "\\green" + Color.green(interColor) + "\\blue" + Color.blue(interColor);
            } catch (IllegalArgumentException e) {
                Logger.errorWithThrowable(TAG, "Parse color illegal argument exception.", e);
            }
        } else {
            // This form needs exactly "color: rgb(...);" with one space. Example: "color: rgb(10,
            // 20, 30);" yields "10,20,30" once spaces are removed, giving \red10\green20\blue30.
            String matchedRgbColor = Utility.findMatch(style, RGB_COLOR_REX_LOCAL);
            if (matchedRgbColor != null) {
                String _matchedColor = Utility.findMatch(matchedRgbColor, RGB_COLOR_REX_GLOBAL);
                if (_matchedColor != null) {
                    String newColor = _matchedColor.toString().replaceAll("\\s+", "");
                    String[] subColor = newColor.split(",");
                    if (subColor.length >= 3) {
                        try {
                            color = "\\red" + Integer.parseInt(subColor[0]) + "\\green" + Integer.parseInt(subColor[1]) + "\\blue" + Integer.parseInt(subColor[2]);
                        } catch (NumberFormatException e2) {
                            Logger.errorWithThrowable(TAG, "Parse string to integer exception.", e2);
                        }
                    }
                }
            }
        }
        // The semicolon is always added, so each call adds exactly one table entry, which is empty
        // when no color was found.
        return color + ";";
    }

    // Builds an RTF document from the HTML text runs; also records the last "src" attribute seen.
    public static String htmlToRtfDocument(String html) throws XmlPullParserException, IOException, RuntimeException {
        if (html == null) {
            return null;
        }
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(html));
        int eventType = parser.getEventType();
        // Both statics are reset here, so each conversion numbers colors from 1 and reports only
        // its own src.
        colorIndex = 1;
        srcUrl = null;
        StringBuffer colorTable = new StringBuffer("{\\colortbl;");
        StringBuffer body = new StringBuffer("{");
        String style = null;
        boolean hasText = false;
        for (; eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if (eventType == XmlPullParser.TEXT && !parser.isWhitespace()) {
                String text = parser.getText();
                if (text != null) {
                    colorTable.append(colorToRtf(style));
                    body.append(buildRtfRun(style, text));
                    hasText = true;
                }
            }
            // getAttributeCount is -1 for events other than start tags, so attributes are read
            // only on tags. style persists through later tags that lack one and is not reset on
            // end tags.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                if (parser.getAttributeName(i).equals("style")) {
                    style = parser.getAttributeValue(i);
                }
                if (parser.getAttributeName(i).equals("src")) {
                    srcUrl = parser.getAttributeValue(i);
                }
            }
        }
        String colorTableText = colorTable.toString();
        String bodyText = body.toString();
        // HTML with no non-whitespace text yields null even if it contained an image src.
        if (!hasText) {
            return null;
        }
        String colorTableBlock = colorTableText + "}\n";
        // The body's opening brace and the document's are both closed by the final "}}".
        return "{\\rtf1\\ansi\\deff3\\deflang1033\n" + colorTableBlock + bodyText + "}}";
    }
}
