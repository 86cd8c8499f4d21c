/*
 * Keeps the in-memory call history, newest first, and persists it to the private file hbCallLog.
 * addEntry builds a CallLogEntry, looking up a contact name for non-IVR numbers and formatting the
 * duration as minutes and seconds. saveToFile writes up to 20 of the newest entries, oldest first.
 * loadFromFile replays the file through addEntry, so the front-insertion order is rebuilt.
 * CallLogWriter and CallLogLoader wrap the save and load as Runnables.
 */
package uk.co.galsatra.dialer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public final class CallLogManager {
    
	/**
	 * Raw list of CallLogEntry objects; index 0 is always the most recent call because addEntry
	 * inserts at the front.
	 */
	ArrayList entries;	
	
	
    static CallLogManager instance;
    
    CallLogManager()
    {
    entries = new ArrayList();
    	
    }
    
    
    
    /**
     * Returns the display name of the first contact matching the number, using the PhoneLookup
     * filter URI. It returns an empty string when building the URI throws NullPointerException,
     * when no app context exists, or when nothing matches. The cursor is closed in every case.
     */
    private static String lookupContactName(String number){
		
		String name="";
    	Uri personUri=null;
    	try{
    	 personUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
    	}
    	catch(NullPointerException e)
    	{
    		return name;
    	}
    	  if(MainActivity.getAppContext()==null)
    		  return name;
    	  Cursor cur = MainActivity.getAppContext().getContentResolver().query(
    	    personUri,
    	    new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null,
    	    null, null);
    	  try {
    		  if (cur != null && cur.getCount() > 0) {
    			  // Moving from before the first row lands on row one; when several contacts share
    			  // the number, only that row's name is used.
    			  cur.moveToNext();
    			  int colNum=cur.getColumnIndex(PhoneLookup.DISPLAY_NAME);
    			  name = cur.getString(colNum);
    			  }
    		  }
    		  finally{
    			  
    			  if (cur != null) {
    				  cur.close();
    			  }
    		  }
    	return name;
    	 } 

    
    
    
    /**
     * Checks the app's private files directory, the same place openFileOutput and openFileInput
     * use.
     */
    static boolean fileExists(Context context,String fname){  
        File file = context.getFileStreamPath(fname);  
        return file.exists();  
       }
    
    
    /**
     * callTime is treated as seconds. logDate is kept as given, or replaced by the current time
     * when it is null or empty. Example: callTime 125 with isIvr true gives minutes 2 and seconds
     * 5, so the summary is "02:05   -  IVR".
     */
    public final synchronized void addEntry(String logNumber,long callTime,String logDate,boolean isIvr)
    {
 
    	CallLogEntry _entry = new CallLogEntry();
	   
    	
    	
	    long minutes =(callTime)/60;
	    long seconds = (callTime)%60;
	    String contactName = ""; 
        
	    if(!isIvr)
	    {
		 contactName= lookupContactName(logNumber);
		 _entry.ivr=false;
	    }
	    else
	    {
	    	_entry.ivr=true;
	    }
 
	    // Falls back to the raw number when no contact name was found; for IVR calls the name goes
	    // unused because the summary shows IVR instead.
	    if(contactName.length()==0)
    	contactName = logNumber;
	    String summary;
	    
	    if(isIvr)
	    	summary = String.format(Locale.getDefault(),"%02d:%02d   -  %s",minutes,seconds,"IVR");
	    else
	    	summary = String.format(Locale.getDefault(),"%02d:%02d   -  %s",minutes,seconds,contactName);
	   
	    if(logDate==null || logDate.length()<=0)
	    {
	    	    	
	        Date currentTime = new Date();
			
	        SimpleDateFormat  formatter= null;	  
	        // Produces the abbreviated weekday, the date and a bracketed 12-hour time with AM or
	        // PM. KK counts hours from 0 to 11.
	        formatter = new SimpleDateFormat("E yyyy-MM-dd [KK:mm:ss a]");
	        
	        _entry.duration = callTime;
	        _entry.number = logNumber;
	        _entry.summary = summary;
	        _entry.date = formatter.format(currentTime);
	        
	    }
	    else
	    {
	        _entry.duration = callTime;
	        _entry.number = logNumber;
	        _entry.summary = summary;
	        _entry.date = logDate;
	    }
	    
	    // Front insertion keeps the newest call at index 0, which the 20-entry cap in saveToFile
	    // relies on to keep the most recent calls.
	    entries.add(0, _entry);
    	    	
    }
    
    	
    /**
     * With an empty list it returns true without opening the file, so any earlier hbCallLog is
     * left as it was. Otherwise it overwrites the file and returns false if opening, writing or
     * closing fails.
     */
    final boolean saveToFile(Context currentContext)
    {
    	FileOutputStream logFile =null;
    	boolean fileSuccess = true;
    	int len =entries.size();
    	if(len > 0)
    	{
    		try {
    			logFile = currentContext.openFileOutput("hbCallLog", Context.MODE_PRIVATE);
    			DataOutputStream out = new DataOutputStream(logFile);
    			
    			int endIndex = len;
    			// Only indexes 0 to 19, the 20 newest entries, reach the file; older entries are
    			// dropped.
    			if(len > 20)
    				endIndex = 20;
	
				// Writes from the oldest kept entry to the newest, because loadFromFile inserts
				// each record at the front and so ends with the newest at index 0. Example: with 3
				// entries, index 2 is written first and index 0 last. Each record holds the
				// number, duration, date and IVR flag in that order.
				for(int i = (endIndex-1);i>=0;i--)
				{
					CallLogEntry entry = (CallLogEntry)entries.get(i);
					if(entry!=null)
						{
						 out.writeUTF(entry.number);						
						 out.writeLong(entry.duration);
						 out.writeUTF(entry.date);
						 out.writeBoolean(entry.ivr);
						}
				}
    			
    			out.close();
	
			}catch (FileNotFoundException e) {
				
				fileSuccess= false;
				}
			catch (IOException e1) {
				fileSuccess= false;
			}
			finally{
				try {
					if(logFile!=null)
					logFile.close();
					}
			    catch (IOException e) {
			    	fileSuccess=false;
			        }
				}			
    		
    		
    			}
    	
    	
    	return fileSuccess;   	    	
    }
    
    
    
    /**
     * Adds every saved record to the current list through addEntry without clearing it first, and
     * contact names are looked up again on the way in. Returns false when the file is missing or a
     * read or close fails.
     */
    final boolean loadFromFile(Context currentContext)
    {
    	if(!CallLogManager.fileExists(currentContext, "hbCallLog"))
    		return false;
		
		FileInputStream logFile =null;
		boolean fileSuccess = true;
    
		try {
			DataInputStream in;
			logFile = currentContext.openFileInput("hbCallLog");
		
			in = new DataInputStream(logFile);
		
			// available() reaching zero serves as the end-of-file test. Java evaluates the four
			// arguments left to right, so the reads follow the field order saveToFile writes.
			while(logFile.available()!=0) 
			{	
				addEntry(in.readUTF(),in.readLong(),in.readUTF(),in.readBoolean());	
			}
	
				in.close();
			}
		catch (IOException e2) {
			 
			fileSuccess = false;
			}
		finally{
				try {
					if(logFile!=null)
					logFile.close();
					}
			    catch (IOException e) {
			    	fileSuccess = false;
			        } 
				}
    
		return fileSuccess;   
    }

}
