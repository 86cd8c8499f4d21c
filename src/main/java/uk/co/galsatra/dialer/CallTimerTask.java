/*
 * Timer task that, on each run, computes the milliseconds elapsed since the owner's startTime. It
 * passes whole minutes, seconds within the minute and the raw elapsed time to the owner's
 * listener.
 */
package uk.co.galsatra.dialer;

import java.util.TimerTask;

final class CallTimerTask extends TimerTask {
	
	final CallTimer owner;
	CallTimerTask(CallTimer obj)
	{ owner=obj;
	}

	 @Override
	 public final void run() 
	 {
		CallTimer c_timer = owner;
		 
		 if(c_timer.listener !=null)
		 {	
			 long currentTime=System.currentTimeMillis();;
			 currentTime -= c_timer.startTime;
			 
			
			 long seconds = (currentTime / 1000) % 60;
			 // Minutes are not wrapped into hours. Example: 3725000 ms gives 3725 seconds, so 62
			 // minutes and 5 seconds.
			 long minutes = ((currentTime / 1000) / 60);
			 c_timer.listener.onTick(c_timer.timerId,(int)minutes,(int)seconds,currentTime);
		 }		 	
	 }
	

}
