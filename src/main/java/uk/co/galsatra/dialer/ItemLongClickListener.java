/*
 * Long-pressing a call log row returns that row's number to whoever started the activity. The
 * entry is read from activity.listView, its number goes under PhonePickCallLog in a result Intent,
 * and the activity finishes with RESULT_OK.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements android.widget.AdapterView.OnItemLongClickListener {

	final CallLogActivity activity;
	ItemLongClickListener(CallLogActivity activity)
	{
		this.activity = activity;
	}

	@Override 
    public final boolean onItemLongClick (AdapterView parent, View view, int position, long id ) 
	{
		CallLogEntry itemDat = (CallLogEntry) activity.listView.getItemAtPosition(position);
		
		Bundle newBundle = new Bundle ();
    	newBundle.putString("PhonePickCallLog", itemDat.number);
    	Intent resultData = new Intent();
    	resultData.putExtras(newBundle);
        	
        activity.setResult(Activity.RESULT_OK, resultData);
   		activity.finish();
		
		// Returning false reports the long click as not consumed, so the list view may still let
		// other handlers, such as a context menu, react to it.
		return false;
		}	
	
}
