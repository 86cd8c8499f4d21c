/*
 * Gesture callbacks for GestureTouchListener. A double tap is forwarded to its onDoubleTapped, and
 * onDown returns true so that the view keeps receiving the events a double tap needs.
 */
package uk.co.galsatra.dialer;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
    final GestureTouchListener owner;
    
    DoubleTapListener(GestureTouchListener a)
    {
      this.owner = a;
    }
    
    @Override
    public final boolean onDoubleTap(MotionEvent motion)
    {
      this.owner.onDoubleTapped(motion);
      return super.onDoubleTap(motion);
    }
    
    @Override
    public final boolean onDown(MotionEvent motion)
    {
      return true;
    }
}
