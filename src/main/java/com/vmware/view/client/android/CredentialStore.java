package com.vmware.view.client.android;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Holds the secrets a prompt hands to its host (passwords, passcodes, PINs) in numbered slots, as
 * bytes that can be wiped, so they never travel in an intent or a String.
 */
public class CredentialStore {
   private static final CredentialStore instance = new CredentialStore();
   private final byte[][] slots = new byte[4][];

   public static CredentialStore getInstance() {
      return instance;
   }

   /**
    * Stores the text UTF-8 encoded; the slot's previous value is wiped. A null text empties it.
    */
   public synchronized void putText(int slot, CharSequence text) {
      putBytes(slot, text == null ? null : encode(CharBuffer.wrap(text)));
   }

   /**
    * Stores a copy of the bytes; the slot's previous value is wiped.
    */
   public synchronized void putBytes(int slot, byte[] bytes) {
      wipe(slots[slot]);
      slots[slot] = bytes == null ? null : bytes.clone();
   }

   /**
    * A copy of the slot's bytes, or null when it is empty; the caller wipes it after use.
    */
   public synchronized byte[] getBytes(int slot) {
      return slots[slot] == null ? null : slots[slot].clone();
   }

   public static void wipe(byte[] bytes) {
      if (bytes != null) {
         Arrays.fill(bytes, (byte) 0);
      }
   }

   /**
    * The UTF-8 bytes of the characters.
    */
   public static byte[] wrap(char[] chars) {
      return encode(CharBuffer.wrap(chars));
   }

   /**
    * The characters of UTF-8 bytes; null gives an empty array.
    */
   public static char[] toChars(byte[] bytes) {
      if (bytes == null) {
         return new char[0];
      }
      CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
      char[] chars = Arrays.copyOf(buffer.array(), buffer.limit());
      Arrays.fill(buffer.array(), '\0');
      return chars;
   }

   /**
    * Compares two texts character by character without turning them into Strings.
    */
   public static boolean isEqual(CharSequence a, CharSequence b) {
      if (a == null || b == null) {
         return a == b;
      }
      if (a.length() != b.length()) {
         return false;
      }
      int diff = 0;
      for (int i = 0; i < a.length(); i++) {
         diff |= a.charAt(i) ^ b.charAt(i);
      }
      return diff == 0;
   }

   private static byte[] encode(CharBuffer chars) {
      ByteBuffer buffer = StandardCharsets.UTF_8.encode(chars);
      byte[] bytes = Arrays.copyOf(buffer.array(), buffer.limit());
      Arrays.fill(buffer.array(), (byte) 0);
      return bytes;
   }
}
