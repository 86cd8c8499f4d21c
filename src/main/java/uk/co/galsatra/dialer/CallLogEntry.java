/*
 * One call log record holding summary text, date text, number, IVR flag and duration, with the
 * constructor setting the strings to empty rather than null and the rest to false and zero.
 */
package uk.co.galsatra.dialer;

public final class CallLogEntry {
 
	String summary;
	String date;
	String number;
	boolean ivr;
	long duration;
	
	public CallLogEntry()
	{
	summary="";
	date="";
	number="";
	ivr=false;
	duration=0;
	}
	
	}
