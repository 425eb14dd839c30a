/*
 * Waits for the height ruler to settle after a finger lift. Each message carries the scroll view;
 * if its offset equals the listener's lastScrollX, snapToNearestHeight runs, otherwise the offset
 * is recorded and the check repeats 200 ms later.
 */
package com.cyrobex.tdlink.mp.fragment;

import android.os.Handler;
import android.os.Message;
import android.view.View;

class ScrollCheckHandler
extends Handler
{
  final HeightTouchListener listener;

  ScrollCheckHandler(HeightTouchListener touchListener) {
    this.listener = touchListener;
  }
  
  public void handleMessage(Message msg)
  {
    super.handleMessage(msg);
    
    View obj = (View)msg.obj;
    if (msg.what == this.listener.scrollMessageWhat) {
      if (this.listener.lastScrollX == obj.getScrollX()) {
        this.listener.snapToNearestHeight(obj);
      } else {
        HeightTouchListener touchListener = this.listener;
        touchListener.scrollHandler.sendMessageDelayed(
          touchListener.scrollHandler.obtainMessage(
          touchListener.scrollMessageWhat, obj), 200L);
        
        this.listener.lastScrollX = obj.getScrollX();
      }
    }
  }
}
