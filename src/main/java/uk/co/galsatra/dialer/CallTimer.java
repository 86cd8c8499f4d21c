/*
 * Ticks once a second for a running call. start cancels any existing Timer, records startTime, and
 * schedules CallTimerTask at once and then every 1000 ms to report elapsed time to the listener.
 * stop cancels and clears the timer, then resets running and startTime.
 */
package uk.co.galsatra.dialer;

import java.util.Timer;
import java.util.TimerTask;

public final class CallTimer {
	
	
	int timerId; 
	private Timer timer;
	boolean running;
	long startTime;
	
	TimerListener listener;
	
	
	public CallTimer(TimerListener listener)
	{
		timerId=3002;
		timer = null;
		running=false;
		this.listener = listener;
		startTime=0;
	}
	
	
	 public final void start()
	{
		 
		 stop();
		 
		 
		if(timer ==null)
		{
			
			 
			startTime = System.currentTimeMillis();
			timer = new Timer();
			TimerTask task = new CallTimerTask(this);
			timer.schedule(task, 0L, 1000L);
			running = true;
		}
		
		return;
	}
	

	
	public final void destroy()
	{
		
		stop(); 
	}
	
	
	public final void stop()
	{
		if(timer != null)
		{
			timer.cancel();
		    timer.purge();
		    timer = null;
		    running = false;
		    startTime=0;
		}
		
		return;
	}

}
