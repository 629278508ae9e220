package app.cytanor;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vmware.view.client.android.R;
import com.vmware.view.client.android.settings.ResolutionSettings;

import java.util.List;

/**
 * The content of the storage redirection dialog: one check box per folder that
 * FolderRedirectionManager knows, checked while the folder is redirected into the session.
 * Checking a box asks the manager to add the folder and unchecking to remove it; the box stays
 * disabled until the manager reports the change, and the rows are then rebuilt from its folders.
 */
public class StorageRedirectView
      implements FolderRedirectionManager.FolderListener, CompoundButton.OnCheckedChangeListener {
   private final Context context;
   private final FolderRedirectionManager manager;
   private LinearLayout folderList;

   public StorageRedirectView(Context context) {
      this.context = context;
      this.manager = FolderRedirectionManager.getInstance(context);
   }

   public View createView() {
      ScrollView view = new ScrollView(context);
      folderList = new LinearLayout(context);
      folderList.setOrientation(LinearLayout.VERTICAL);
      int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
      folderList.setPadding(padding, padding, padding, padding);
      view.addView(folderList);
      showFolders();
      manager.addListener(this);
      return view;
   }

   /**
    * Stops following the manager; the view made by createView is not updated after this.
    */
   public void release() {
      manager.removeListener(this);
      folderList = null;
   }

   private void showFolders() {
      folderList.removeAllViews();
      List<SharedFolder> folders = manager.getFolders();
      if (folders.isEmpty()) {
         TextView empty = new TextView(context);
         empty.setText(R.string.storage_redirection_no_folder);
         folderList.addView(empty);
         return;
      }
      // The manager drops requests while the session has folder redirection off.
      boolean enabled = ResolutionSettings.getInstance().isFolderRedirectionEnabled();
      for (SharedFolder folder : folders) {
         CheckBox box = new CheckBox(context);
         box.setText(folder.path);
         box.setChecked(folder.redirected);
         box.setTag(folder);
         box.setEnabled(enabled);
         box.setOnCheckedChangeListener(this);
         folderList.addView(box);
      }
   }

   @Override
   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      SharedFolder folder = (SharedFolder) button.getTag();
      button.setEnabled(false);
      if (isChecked) {
         manager.addFolder(folder);
      } else {
         manager.removeFolder(folder);
      }
   }

   @Override
   public void onChanged() {
      // The manager may report from its own threads, so the rows are rebuilt on the view's thread.
      final LinearLayout list = folderList;
      if (list == null) {
         return;
      }
      list.post(new Runnable() {
         @Override
         public void run() {
            if (folderList == list) {
               showFolders();
            }
         }
      });
   }
}
