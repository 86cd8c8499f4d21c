/*
 * Feeds a shared list of CallLogEntry objects to an Android list view. getCount and getItem read
 * that list directly, getItemId returns the position itself, and getView fills a two-line row from
 * call_log_item. Rows are recycled: a row is inflated only when convertView is null, and its two
 * TextViews are cached in a CallLogViewHolder stored as the view's tag.
 */
package uk.co.galsatra.dialer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class CallLogAdapter extends BaseAdapter {
    /**
     * Static, so every adapter instance reads whichever list the most recent constructor passed
     * in. The reference is stored without copying, so additions to the caller's list appear after
     * the next refresh.
     */
    private static ArrayList items;
    private LayoutInflater inflater;
     

    public CallLogAdapter(Context context, ArrayList items) {
         CallLogAdapter.items = items;
         inflater = LayoutInflater.from(context);
    }

    public final int getCount() {
        return items.size();
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
    	
    	CallLogViewHolder holder;
        // A recycled row already carries its holder as its tag, so only a fresh row pays for
        // inflation and the findViewById lookups.
        if (null == convertView) {
             // inflate the layout
             convertView = inflater.inflate(R.layout.call_log_item, null);
 
             // well set up the ViewHolder
             holder = new CallLogViewHolder();
             holder.line1 = (TextView) convertView.findViewById(R.id.call_item_line1);
             holder.line2 = (TextView) convertView.findViewById(R.id.call_item_line2);
 
             // store the holder with the view.
             convertView.setTag(holder);
        } else holder = (CallLogViewHolder) convertView.getTag();

        // assign values
        holder.line1.setText(((CallLogEntry)items.get(position)).summary);
        holder.line2.setText(((CallLogEntry)items.get(position)).date);

        return convertView;
    }

   
}
