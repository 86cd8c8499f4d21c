/*
 * Touch listener that passes every event to a GestureDetector backed by DoubleTapListener and
 * returns the detector's result. A double tap therefore reaches onDoubleTapped, which does nothing
 * here.
 */
package uk.co.galsatra.dialer;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class GestureTouchListener implements View.OnTouchListener {
	   private GestureDetector gestureDetector;

	   public GestureTouchListener(Context context) {
	      gestureDetector = new GestureDetector(context,
	               new DoubleTapListener(this));
	   }

	   @Override
	   public boolean onTouch(View v, MotionEvent event) {
	      return gestureDetector.onTouchEvent(event);
	   }

	   public void onDoubleTapped(MotionEvent event) {
	      // gets called when double tapped.
	   }

	}
