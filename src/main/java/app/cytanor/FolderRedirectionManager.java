/*
 * Holds the single folder-redirection manager: getInstance lazily builds a
 * FolderRedirectionManagerImpl and returns it on every later call until reset drops it. Subclasses
 * do the work and call notifyListeners after each change, which calls onChanged on every
 * registered FolderListener.
 */
package app.cytanor;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class FolderRedirectionManager {
   private static FolderRedirectionManager instance;
   private List<FolderRedirectionManager.FolderListener> listeners = new CopyOnWriteArrayList<>();

   protected FolderRedirectionManager() {
   }

   /**
    * Later calls ignore the context argument.
    */
   public static FolderRedirectionManager getInstance(Context context) {
      if (instance == null) {
         instance = new FolderRedirectionManagerImpl(context);
      }

      return instance;
   }

   public void addListener(FolderRedirectionManager.FolderListener listener) {
      this.listeners.add(listener);
   }

   public abstract void addFolder(SharedFolder folder);

   public abstract List<SharedFolder> getFolders();

   public abstract boolean isAutoRedirectEnabled();

   protected void notifyListeners() {
      // Iteration runs over a snapshot, so listeners may unregister themselves inside onChanged
      // without a ConcurrentModificationException.
      for (FolderRedirectionManager.FolderListener listener : this.listeners) {
         listener.onChanged();
      }
   }

   public abstract void onRedirectionResult(boolean success);

   public void removeListener(FolderRedirectionManager.FolderListener listener) {
      this.listeners.remove(listener);
   }

   public abstract void removeFolder(SharedFolder folder);

   public void reset() {
      instance = null;
      this.listeners.clear();
   }

   public abstract void setEnabled(boolean enabled);

   public interface FolderListener {
      void onChanged();
   }
}
