/*
 * Lets the user browse external storage from its root and pick a file, which is returned in the
 * activity result. A stack of paths records the directories the user has opened: opening a
 * directory pushes its path, and back pops it, leaving with a cancel result once the stack is
 * empty. The entries list is the data given to the SimpleAdapter, so each directory change clears
 * and refills that same list and then notifies the adapter. onPause and onResume send internal
 * broadcasts whose action names come from the launching intent.
 */
package com.vmware.view.client.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class FileExplorer extends BaseActivity implements AdapterView.OnItemClickListener {
   private static final String rootPath;
   private SimpleAdapter adapter;
   private boolean finishedWithResult = false;
   private Stack<String> pathStack = new Stack();
   /**
    * The adapter holds a reference to this exact list, so it must be changed in place and never
    * replaced.
    */
   private List<Map<String, Object>> entries = new ArrayList();

   static {
      rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
   }

   private List<Map<String, Object>> loadEntries(String path) {
      ArrayList list = new ArrayList();
      File[] files = (new File(path)).listFiles();
      String root = rootPath;
      // Below the root, the first row is a shortcut back to the root, shown under its full path
      // instead of a short name.
      if(!path.equals(root)) {
         HashMap rootEntry = new HashMap();
         rootEntry.put("name", root);
         rootEntry.put("file", new File(root));
         list.add(rootEntry);
      }

      // listFiles returns null when the path is not a readable directory, and then only the root
      // shortcut (if any) is listed.
      if(files == null) {
         return list;
      } else {
         for(int i = 0; i < files.length; ++i) {
            File file = files[i];
            String fileName = file.getName();
            String displayName = fileName;
            if(file.isDirectory()) {
               displayName = fileName + "/";
            }

            HashMap entry = new HashMap();
            entry.put("name", displayName);
            entry.put("file", file);
            list.add(entry);
         }

         return list;
      }
   }

   @Override
   public void onBackPressed() {
      // This pops the directory being shown; for example with the stack [root, A], back shows root
      // again, and a second back empties the stack and ends the activity.
      this.pathStack.pop();
      if(this.pathStack.isEmpty()) {
         Intent intent = this.getIntent();
         intent.setData(null);
         intent.putExtra("com.vmware.view.client.android.IsStartingImportToken", true);
         // Setting this flag keeps onPause from sending the show broadcast while the activity is
         // finishing with a result.
         this.finishedWithResult = true;
         this.setResult(RESULT_CANCELED, this.getIntent());
         this.finish();
      } else {
         String path = this.pathStack.peek();
         this.entries.clear();
         this.entries.addAll(this.loadEntries(path));
         this.adapter.notifyDataSetChanged();
      }

   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.file_list);
      this.initToolbar(true);
      ListView listView = (ListView)this.findViewById(android.R.id.list);
      this.entries.addAll(this.loadEntries(rootPath));
      SimpleAdapter listAdapter = new SimpleAdapter(this, this.entries, R.layout.file_list_content, new String[]{"name"}, new int[]{R.id.rowtext});
      this.adapter = listAdapter;
      listView.setAdapter(listAdapter);
      listView.setEmptyView(this.findViewById(android.R.id.empty));
      listView.setOnItemClickListener(this);
      this.pathStack.push(rootPath);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      File file = (File)((Map)this.adapter.getItem(position)).get("file");
      if(file.isDirectory()) {
         if(file.canRead()) {
            String path = file.getPath();
            // Choosing the root shortcut drops the history, so pressing back at the root exits
            // instead of going back into the deeper path.
            if(path.equals(rootPath)) {
               this.pathStack.clear();
            }

            this.pathStack.push(path);
            this.entries.clear();
            this.entries.addAll(this.loadEntries(path));
            this.adapter.notifyDataSetChanged();
         } else {
            (new AlertDialog.Builder(this)).setIcon(R.drawable.icon).setTitle(file.getName() + " " + this.getString(R.string.rsa_folder_not_read)).setPositiveButton(this.getString(R.string.action_ok), new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
               }
            }).show();
         }
      } else {
         Intent intent = this.getIntent();
         // The chosen file's absolute path goes back to the caller in the EXTRA_FILE_PATH extra of
         // the launching intent.
         intent.putExtra("EXTRA_FILE_PATH", file.getAbsolutePath());
         this.setResult(RESULT_OK, intent);
         intent.setData(null);
         this.finishedWithResult = true;
         this.finish();
      }

   }

   @Override
   public void onPause() {
      super.onPause();
      // The show broadcast is sent only when the caller marked the desktop as showing and the
      // activity is not finishing with a result, and the permission limits which receivers get it.
      if(this.getIntent().getBooleanExtra("com.vmware.view.client.android.DesktopShowing", false)) {
         if(this.finishedWithResult) {
            return;
         }

         this.sendBroadcast(new Intent(this.getIntent().getStringExtra("com.vmware.view.client.android.ActionShow")), "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      }

   }

   @Override
   public void onResume() {
      // The dismiss broadcast goes out before the superclass's onResume runs, using the action
      // name the caller put in the intent.
      this.sendBroadcast(new Intent(this.getIntent().getStringExtra("com.vmware.view.client.android.ActionDismiss")), "com.vmware.view.client.android.SEND_INTERNAL_BROADCAST");
      super.onResume();
   }
}
