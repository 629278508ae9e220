/*
 * Static facade over several text helper classes: each method forwards its arguments unchanged to
 * the method of the same name in StringOps, StringPredicates, NumberParsing, StringEscapes or
 * ElementAppender and returns that result. It adds no checks or logic of its own, so null
 * handling, ranges and exceptions are those of the target method.
 */
package app.text;

import java.io.IOException;
import java.util.List;

import functions.Consumer;

public final class TextFunctionsKt extends TextFunctionsBase {
   /**
    * For the $default forms, mask and marker are passed through untouched; this class never reads
    * them, so their meaning is set by the target.
    */
   public static int indexOfChar$default(CharSequence text, char ch, int start, boolean ignoreCase, int mask, Object marker) {
      return StringOps.indexOfChar$default(text, ch, start, ignoreCase, mask, marker);
   }

   public static int indexOfString$default(CharSequence text, String value, int start, boolean ignoreCase, int mask, Object marker) {
      return StringOps.indexOfString$default(text, value, start, ignoreCase, mask, marker);
   }

   public static int lastIndexOfString$default(CharSequence text, String value, int start, boolean ignoreCase, int mask, Object marker) {
      return StringOps.lastIndexOfString$default(text, value, start, ignoreCase, mask, marker);
   }

   /**
    * Returns a raw List, so callers cast elements themselves without compile-time type checking.
    */
   public static List split$default(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
      return StringOps.split$default(text, delimiters, ignoreCase, limit, mask, marker);
   }

   public static String replaceChar$default(String text, char ch, String fallback, int mask, Object marker) {
      return StringOps.replaceChar$default(text, ch, fallback, mask, marker);
   }

   public static String replaceString$default(String text, String value, String fallback, int mask, Object marker) {
      return StringOps.replaceString$default(text, value, fallback, mask, marker);
   }

   /**
    * Declares IOException because writing to an Appendable can throw it; the exception reaches the
    * caller unchanged.
    */
   public static void appendElement(Appendable appendable, Object element, Consumer transform) throws IOException {
      ElementAppender.appendElement(appendable, element, transform);
   }

   public static String replaceBeforeChar$default(String text, char ch, String fallback, int mask, Object marker) {
      return StringOps.replaceBeforeChar$default(text, ch, fallback, mask, marker);
   }

   public static String replaceAfterChar$default(String text, char ch, String fallback, int mask, Object marker) {
      return StringOps.replaceAfterChar$default(text, ch, fallback, mask, marker);
   }

   public static String unescape(String text) {
      return StringEscapes.unescape(text);
   }

   public static String replaceBeforeString$default(String text, String value, String fallback, int mask, Object marker) {
      return StringOps.replaceBeforeString$default(text, value, fallback, mask, marker);
   }

   /**
    * The boxed Integer return type allows null; assigning the result to an int without a check
    * throws NullPointerException if null comes back.
    */
   public static Integer toIntOrNull(String text) {
      return NumberParsing.toIntOrNull(text);
   }

   /**
    * Returns CharSequence, not String; call toString when a String is needed.
    */
   public static CharSequence trimSequence(CharSequence text) {
      return StringOps.trimSequence(text);
   }

   /**
    * Same for Long: check for null before unboxing.
    */
   public static Long toLongOrNull(String text) {
      return NumberParsing.toLongOrNull(text);
   }

   public static boolean startsWith$default(String text, String prefix, boolean ignoreCase, int mask, Object marker) {
      return StringPredicates.startsWith$default(text, prefix, ignoreCase, mask, marker);
   }

   /**
    * Takes a CharSequence, so a StringBuilder or other non-String text can be passed directly.
    */
   public static boolean isBlank(CharSequence text) {
      return StringPredicates.isBlank(text);
   }

   public static String replaceWith$default(String text, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
      return StringPredicates.replaceWith$default(text, oldValue, newValue, ignoreCase, mask, marker);
   }

   public static boolean endsWith$default(String text, String suffix, boolean ignoreCase, int mask, Object marker) {
      return StringPredicates.endsWith$default(text, suffix, ignoreCase, mask, marker);
   }

   public static boolean regionMatches$default(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
      return StringOps.regionMatches$default(text, other, ignoreCase, mask, marker);
   }
}
