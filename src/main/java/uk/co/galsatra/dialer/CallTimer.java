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
		 new StringBuilder("Timer re-Started Id=").append(timerId);
		 
		 stop();
		 
		 
		if(timer ==null)
		{
			
			 new StringBuilder("Timer Started Id=").append(timerId);
			 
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
		new StringBuilder("Timer Destroyed Id=").append(timerId);
		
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
