/*
 * Receives each CallTimer tick: the timer id, whole minutes, seconds within the minute and elapsed
 * milliseconds.
 */
package uk.co.galsatra.dialer;

public interface TimerListener {
	
	void onTick(int timerId,int minutes,int seconds,long elapsedTime);
	
}
