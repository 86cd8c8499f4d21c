/*
 * Runnable that calls the manager's saveToFile with the stored context so the write can run off
 * the UI thread; its boolean result is discarded.
 */
package uk.co.galsatra.dialer;

import android.content.Context;

final class CallLogWriter implements Runnable {
	
	private final Context context;
	final CallLogManager manager; 
	
	CallLogWriter(CallLogManager manager,Context context)
	{
		this.manager = manager;
		this.context = context;		
	}

	@Override
	public final void run() {
		manager.saveToFile(context);
	}
	
	}
