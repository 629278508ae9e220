/*
 * Four release channels, each given a fixed display label by the constructor.
 */
package app.res;

public enum BuildChannel {
   Dev("Development"),
   Alpha("Alpha"),
   Beta("Beta"),
   GA("Release");

   private final String label;

   private BuildChannel(String label) {
      this.label = label;
   }
}
