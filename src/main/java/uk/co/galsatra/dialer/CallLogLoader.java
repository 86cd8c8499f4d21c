/*
 * Runnable that calls the manager's loadFromFile with the stored context, so the file read can be
 * handed to a background thread.
 */
package uk.co.galsatra.dialer;

import android.content.Context;

final class CallLogLoader implements Runnable {
	
	private final Context context;
	final CallLogManager manager; 
	
	CallLogLoader(CallLogManager manager,Context context)
	{
		this.manager = manager;
		this.context = context;		
	}

	@Override
	public final void run() {
		manager.loadFromFile(context);
	}
	
	}
