package uk.co.galsatra.dialer;

import android.app.Activity;
import android.view.View;

final class CancelClickListener2 implements View.OnClickListener {

	final CallLogActivity activity;
	CancelClickListener2(CallLogActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onClick(View v) {	
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
		
	}
}
