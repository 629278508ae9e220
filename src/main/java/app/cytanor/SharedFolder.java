/*
 * Mutable state for one storage path: its redirected flag, whether it was built as autoRedirect,
 * and the action waiting in the queue; new folders start unredirected with action DONE.
 */
package app.cytanor;

public class SharedFolder {
   public boolean autoRedirect = false;
   public String path;
   public boolean redirected = false;
   public SharedFolder.PendingAction action = SharedFolder.PendingAction.DONE;

   public SharedFolder(String path) {
      this.path = path;
   }

   public SharedFolder(String path, boolean autoRedirect) {
      this(path);
      this.autoRedirect = autoRedirect;
   }

   public static enum PendingAction {
      ADD,
      REMOVE,
      DONE
   }
}
