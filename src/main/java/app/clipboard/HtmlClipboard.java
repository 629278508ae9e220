/*
 * Converts between a bare HTML fragment and a clipboard text that puts a header of byte offsets in
 * front of it. toClipboardFormat adds any missing html and body tags and works out each offset
 * from the marker lengths held in the constants. It then writes each offset as ten digits through
 * formatOffset. extractHtmlFragment goes the other way, dropping the header and the marker
 * comments. All members are static, and the only state they share is the constant lengths.
 */
package app.clipboard;

import com.vmware.view.client.android.Logger;

import java.nio.charset.Charset;
import java.util.Arrays;

public class HtmlClipboard {

    /**
     * Lengths are counted in default-charset bytes, so the offsets are right only when the result
     * is encoded with that same charset.
     */
    private final static int versionLength = "Version:".getBytes(Charset.defaultCharset()).length;
    private final static int startHtmlLength = "StartHTML:".getBytes(Charset.defaultCharset()).length;
    private final static int endHtmlLength = "EndHTML:".getBytes(Charset.defaultCharset()).length;
    private final static int startFragmentLength = "StartFragment:".getBytes(Charset.defaultCharset()).length;
    private final static int endFragmentLength = "EndFragment:".getBytes(Charset.defaultCharset()).length;
    private final static int sourceUrlLength = "SourceURL:".getBytes(Charset.defaultCharset()).length;
    private final static int versionValueLength = "1.0".getBytes(Charset.defaultCharset()).length;
    private final static int aboutBlankLength = "about:blank".getBytes(Charset.defaultCharset()).length;
    private final static int startFragmentCommentLength = "<!--StartFragment-->".getBytes(Charset.defaultCharset()).length;
    private final static int endFragmentCommentLength = "<!--EndFragment-->".getBytes(Charset.defaultCharset()).length;
    private final static int newlineLength = "\n".getBytes(Charset.defaultCharset()).length;

    public static String extractHtmlFragment(String htmlText) {
        if (htmlText == null) {
            return null;
        }

        // The header contains no '<', so the first one starts the markup; input with no '<' gives
        // null.
        int fragmentStartPos = htmlText.indexOf("<");
        if (fragmentStartPos != -1) {
            String htmlSubstring = htmlText.substring(fragmentStartPos);
            // The markers are removed wherever they occur, but the html and body tags that wrapped
            // the fragment are kept.
            htmlSubstring = htmlSubstring.replace("<!--StartFragment-->", "");
            htmlSubstring = htmlSubstring.replace("<!--EndFragment-->", "");

            return htmlSubstring;
        }
        return null;
    }

    // Wraps the fragment in a header of byte offsets (Version, StartHTML, EndHTML, StartFragment, EndFragment, SourceURL)
    public static String toClipboardFormat(String fragment) {

        if (fragment == null) {
            return null;
        }

        String suffix = "";
        String prefix = "";

        // Holds the whole fragment lowercased, so the tag checks ignore case.
        String firstSixLettersLowercase = fragment.toLowerCase();

        if (!firstSixLettersLowercase.contains("<html")) { // fragment contains no html tag
            prefix = "<html>";
            // The body check runs only when no html tag was found, so a fragment holding "<html>"
            // but no body tag gets nothing added.
            if (!firstSixLettersLowercase.contains("<body")) { // fragment contains no body tag
                prefix += "<body>";
                suffix += "</body>";
            }
            suffix += "</html>";
        }

        // Each 10 is the width formatOffset writes, so changing one means changing the other. With
        // a charset that uses one byte per ASCII character, such as UTF-8, this sums to 122.
        int startHtmlOffset = versionLength + versionValueLength + newlineLength + startHtmlLength + 10 + newlineLength +
                endHtmlLength + 10 + newlineLength + startFragmentLength + 10 + newlineLength + endFragmentLength + 10 +
                newlineLength + sourceUrlLength + aboutBlankLength + newlineLength;
        // Example: "<b>x</b>" gets the prefix "<html><body>" (12 bytes), so start is
        // 122+12+20=154, end is 154+8=162, and EndHTML is 162+18+14=194.
        int startFragmentOffset = startHtmlOffset + prefix.getBytes(Charset.defaultCharset()).length + startFragmentCommentLength;
        int endFragmentOffset = startFragmentOffset + fragment.getBytes(Charset.defaultCharset()).length;
        int endHtmlOffset = endFragmentOffset + endFragmentCommentLength + suffix.getBytes(Charset.defaultCharset()).length;

        StringBuilder buf = new StringBuilder();
        buf.append("Version:");
        buf.append("1.0");
        buf.append("\n");
        buf.append("StartHTML:");
        buf.append(formatOffset(startHtmlOffset));
        buf.append("\n");
        buf.append("EndHTML:");
        buf.append(formatOffset(endHtmlOffset));
        buf.append("\n");
        buf.append("StartFragment:");
        buf.append(formatOffset(startFragmentOffset));
        buf.append("\n");
        buf.append("EndFragment:");
        buf.append(formatOffset(endFragmentOffset));
        buf.append("\n");
        buf.append("SourceURL:");
        buf.append("about:blank");
        buf.append("\n");
        buf.append(prefix);
        buf.append("<!--StartFragment-->");
        buf.append(fragment);
        buf.append("<!--EndFragment-->");
        buf.append(suffix);

        return buf.toString();
    }

    // Zero-pads the offset to ten digits
    private static String formatOffset(int offset) {
        // A negative offset is logged and written as zero rather than with a minus sign.
        if (offset < 0) {
            Logger.error("TextParser", "Number is illegal.");
            offset = 0;
        }

        String myStr = "" + offset;
        int digits = 10;

        // Integer.MAX_VALUE has ten digits, so a non-negative int always comes out exactly ten
        // characters long.
        if (myStr.length() < digits) {
            char[] zeros = new char[digits - myStr.length()];
            Arrays.fill(zeros, '0');
            myStr = (new String(zeros)) + myStr;
        }
        return myStr;
    }
}
