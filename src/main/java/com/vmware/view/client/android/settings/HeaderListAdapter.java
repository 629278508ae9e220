/*
 * Builds the rows of a PreferenceActivity header list, choosing one of two layouts per header.
 * getView asks getHeaderType whether the header has a fragment. It inflates a category layout for
 * headers without one and an item layout for the rest, then sets the title from the header's
 * resources. On the final item row the divider is hidden.
 */
package com.vmware.view.client.android.settings;

import android.content.Context;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.vmware.view.client.android.R;

import java.util.List;

/*
 * This class is for to make the different types of layouts for the header list in 
 * PreferenceActivity.
 */
public class HeaderListAdapter extends ArrayAdapter<PreferenceActivity.Header> {
   private LayoutInflater inflater;
   
   public HeaderListAdapter(Context context, List<PreferenceActivity.Header> headers) {
      // Passing 0 as the layout resource works because getView never calls the base
      // implementation, so the base adapter never inflates it.
      super(context, 0, headers);
      
      // The inflater is fetched once here and reused for every row.
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
   }
   
   // Headers without a fragment are categories (0), all others are normal items (1).
   public int getHeaderType(PreferenceActivity.Header header) {
      if (header.fragment == null) {
         return 0;
      }
      
      return 1;
   }
   
   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View view = null;
      
      PreferenceActivity.Header header = getItem(position);
      int headerType = getHeaderType(header);
      
      switch(headerType) {
         case 0:
            // convertView is ignored, so each call inflates a new view; attachToRoot is false so
            // the parent supplies layout params without the view being added to it.
            view = inflater.inflate(R.layout.preference_headers_category, parent, false);
            ((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
            break;
            
         case 1:
            view = inflater.inflate(R.layout.preference_headers_item, parent, false);
            ((TextView)view.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));
            
            // Remove the last divider
            if (position == (getCount() - 1)) {
               view.findViewById(R.id.header_item_divider).setVisibility(View.GONE);
            }
            break;
      }
      
      return view;
   }
   
}
