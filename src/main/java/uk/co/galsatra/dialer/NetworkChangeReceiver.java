/*
 * Reacts to connectivity broadcasts on behalf of MainActivity. When a network is connected, it
 * passes the telephony network type to the activity. When the broadcast reports no connectivity,
 * it drops the retry task, stops the call session accepting and posts message 408 after 7 seconds,
 * which MessageHandler turns into a connection-lost teardown.
 */
package uk.co.galsatra.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkChangeReceiver extends BroadcastReceiver
{
    /**
     * Read only inside onReceive and recomputed on every broadcast.
     */
    private boolean connected = false;
    
    /**
     * Returns true at the first network that getAllNetworkInfo reports as CONNECTED; returns false
     * when the manager or the list is missing or no network is connected.
     */
    public static boolean isNetworkConnected(Context paramContext)
    {
      boolean bool = false;
      ConnectivityManager localConnectivityManager = 
        (ConnectivityManager)paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo[] arrayOfNetworkInfo;
      if (localConnectivityManager != null)
      {
        arrayOfNetworkInfo = localConnectivityManager.getAllNetworkInfo();
        if (arrayOfNetworkInfo != null)
        {
          for (int i = 0;; i++)
          {
            if (i >= arrayOfNetworkInfo.length)
            {
              break;
            }
            if (arrayOfNetworkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
              return true;
            }
          }
        }
      }
      return bool;
    }
    
    @Override
    public final void onReceive(Context paramContext, Intent paramIntent)
    {
      if (paramContext != null)
      {
        if (isNetworkConnected(paramContext)) {
          this.connected = true;
        } else {
          this.connected = false;
        }
        if (this.connected == true) {
          try
          {
            // The cast expects the context to be the MainActivity; any exception here, including a
            // failed cast, ends the call quietly.
            TelephonyManager localTelephonyManager = 
              (TelephonyManager)paramContext.getSystemService(Context.TELEPHONY_SERVICE);
            
            ((MainActivity)paramContext).setConnectionMode(localTelephonyManager
              .getNetworkType());
            return;
          }
          catch (Exception localException)
          {
            return;
          }
        }
      }
      // Reached when no network is connected or the context is null.
      if (paramIntent != null)
      {
        if (paramIntent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
        {
          MainActivity mainActivity = (MainActivity)paramContext;
          if (mainActivity.retryTask != null) {
            mainActivity.retryTask = null;
          }
          if (mainActivity.callSession != null) {
            // Cleared before the delayed 408 is posted, since the 408 handler returns early while
            // the session is accepting.
            mainActivity.callSession.setAccepting(false);
          }
          mainActivity.uiHandler.sendEmptyMessageDelayed(408, 7000L);
        }
      }
    }
}
