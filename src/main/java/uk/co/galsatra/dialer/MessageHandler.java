/*
 * Turns numbered messages into changes to MainActivity on the looper of the thread that created
 * the handler. The messages cover status text, balance and auth replies, the call button icon,
 * title and button visibility for call states, call-end handling, connection-lost teardown and
 * registration retries. The activity is reached only through a weak reference, and a message is
 * dropped once the activity has been collected. Case 410 hangs up and then falls into case 411,
 * which reposts itself with a growing delay.
 */
package uk.co.galsatra.dialer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;

final class MessageHandler extends Handler
{
    /**
     * Weak, so that messages still in the queue do not keep a finished activity in memory.
     */
    private final WeakReference activityRef;

  public MessageHandler(MainActivity enclosingclass)
  {
    this.activityRef = new WeakReference(enclosingclass);
  }
  
  @Override
  public final void handleMessage(Message paramMessage)
  {
    if(activityRef == null){
      return;
    }
    final MainActivity activity = (MainActivity)activityRef.get();
    if ((paramMessage == null) || (activity == null)) {
      return;
    }
    Bundle localBundle;
    switch (paramMessage.what)
    {
    default: 
      break;
    case 403: 
      // arg1 and arg2 carry the status line and colour passed to showStatus; obj holds the text.
      int line = paramMessage.arg1;
      int colour = paramMessage.arg2;
      String text = String.valueOf(paramMessage.obj);
      
      if (text != null) {
        activity.showStatus(text, line, colour);
      }
      break;
    case 400: 
      
      localBundle = paramMessage.getData();
      String balance;
      if (localBundle != null)
      {
        balance = localBundle.getString("DATA_RECEIVED");
        
        activity.FormatAndDisplayBalance(balance);
      }
      break;
    case 401: 
      localBundle = paramMessage.getData();
      if (localBundle != null)
      {
        String data = localBundle.getString("DATA_RECEIVED");
        String source = localBundle.getString("SRC_UDP_IP_PORT");
        
        activity.handleAuthResponse(data, source);
      }
      break;
    case 404: 
      // arg1 of 1 shows the call icon and 0 shows the end-call icon; any other value leaves the
      // button unchanged.
      if (paramMessage.arg1 == 1) {
        activity.callButton.setImageResource(R.drawable.call);
      }
      if (paramMessage.arg1 == 0) {
        activity.callButton.setImageResource(R.drawable.call_end);
      }
      break;
    case 406: 
      // obj must be a CallState; any other type throws ClassCastException here.
      CallState localCallState = (CallState)paramMessage.obj;
      if (localCallState != null)
      {
        if (localCallState == CallState.EHBCallReady)
        {
          activity.UpdateTitle(activity.appTitle + " - Registered", true);
          activity.handsFreeOffButton.setVisibility(View.GONE);
          activity.handsFreeOnButton.setVisibility(View.GONE);
          activity.backspaceButton.setVisibility(View.VISIBLE);
        }
        if (localCallState == CallState.EHBCallConnected)
        {
          activity.UpdateTitle(activity.appTitle + " - Connected", true);
          // The buttons swap to hands-free only while the backspace button is still shown, so a
          // repeated Connected message leaves them alone.
          if (activity.backspaceButton.isShown())
          {
            activity.backspaceButton.setVisibility(View.GONE);
            activity.handsFreeOffButton.setVisibility(View.GONE);
            activity.handsFreeOnButton.setVisibility(View.VISIBLE);
          }
        }
        if (localCallState == CallState.EHBCallMediateActive)
        {
          activity.backspaceButton.setVisibility(View.GONE);
          activity.handsFreeOffButton.setVisibility(View.GONE);
          activity.handsFreeOnButton.setVisibility(View.VISIBLE);
        }
      }
      break;
    case 409: 
      if (activity.retryTask != null) {
        activity.retryTask.execute(new Void[0]);
      }
      activity.UpdateTitle(activity.appTitle, true);
      break;
    case 408: 
      // No teardown while the session is accepting; NetworkChangeReceiver clears accepting before
      // it posts this message 7 seconds later.
      if ((activity.callSession != null) && (activity.callSession.accepting.get() == true)) {
        return;
      }
      activity.stopSessions();
      activity.handsFreeOnButton.setVisibility(View.GONE);
      activity.handsFreeOffButton.setVisibility(View.GONE);
      activity.backspaceButton.setVisibility(View.VISIBLE);
      activity.callButton.setImageResource(R.drawable.call);
      activity.UpdateTitle(activity.appTitle + " - Connection Lost", false);
      activity.showStatus("Connection Lost", 1001, 2000);
      break;
    case 410: 
      // Returns when there is no session or it is idle. Otherwise the call is hung up, and control
      // falls into the 411 retry with this message's arg1 as the attempt.
      if ((activity.callSession == null) || (activity.callSession.idle == true)) {
        return;
      }
      activity.callSession.hangUp();
      // falls through to the registration retry
    case 411: 
      // Each attempt sends a registration and reposts 411 with attempt + 1 after attempt seconds,
      // stopping once attempt reaches 3. Starting from 0, the delays are 0, 1000 and 2000 ms, for
      // four registrations in total. The chain stops early when the network is down, there is no
      // session, the user is invalid or the session is registered.
      int attempt = paramMessage.arg1;
      
      boolean bool = NetworkChangeReceiver.isNetworkConnected(activity);
      if ((bool) && (activity.callSession != null)) {
        if ((activity.callSession.state == CallState.EHBInvalidUser) || (activity.callSession.registered == true)) {
          return;
        }
        activity.callSession.sendRegistration();
        if (attempt < 3)
        {
          Message localMessage = obtainMessage(411, attempt + 1, 0);
          if (localMessage != null) {
            sendMessageDelayed(localMessage, attempt * 1000);
          }
        }
      }
      break;
    case 407: 
      localBundle = paramMessage.getData();
      if (localBundle != null)
      {
        String dest = localBundle.getString("Dest");
        // A missing Duration key reads as 0.
        long duration = localBundle.getLong("Duration");
        boolean isIvr = localBundle.getBoolean("IsIvr");
        if (dest != null)
        {
          activity.callEnded(dest, duration, isIvr);
          // Background requests restart only after a non-IVR call.
          if (!isIvr) {
            activity.startBackgroundRequests();
          }
        }
      }
      break;
    }
  }
}
