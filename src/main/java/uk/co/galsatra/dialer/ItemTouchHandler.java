/*
 * A double tap on the call log list picks the entry under the touch point and returns its number
 * the same way a long press does. The number goes under PhonePickCallLog in an Intent, which is
 * set as the activity's RESULT_OK result before it finishes.
 */
package uk.co.galsatra.dialer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

final class ItemTouchHandler extends GestureTouchListener {

	final CallLogActivity activity;
	
	ItemTouchHandler(CallLogActivity activity, Context context)
	{
		super(context);
		this.activity = activity;
	}
	
	
	@Override
	public final void onDoubleTapped(MotionEvent ev)
	{		 
		 int x=(int)ev.getX();
		 int y=(int)ev.getY();
		
		// The event's x and y are used directly as list view coordinates; pointToPosition returns
		// -1 when no row lies under that point, and the tap is then ignored.
		int pos=activity.listView.pointToPosition(x,y);
		 if(pos != -1)
	        { 
	        	CallLogEntry itemDat = (CallLogEntry) activity.listView.getItemAtPosition(pos);
	        	if(itemDat!=null)
	        	{     		    		
	        		Bundle newBundle = new Bundle ();
	            	newBundle.putString("PhonePickCallLog", itemDat.number);
	            	Intent resultData = new Intent();
	            	resultData.putExtras(newBundle);
	            	
	            	activity.setResult(Activity.RESULT_OK, resultData);
	       		    activity.finish();
		 					
	        	}
	     }
  }
		
}
