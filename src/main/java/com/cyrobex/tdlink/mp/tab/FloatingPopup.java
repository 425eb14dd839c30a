/*
 * Shows a PopupWindow at the right edge of the anchor's window, vertically centred, and dismisses
 * it by itself after 3000 ms. show calls prepareWindow, which starts a CountdownThread. That
 * thread waits out the timeout and posts message 0 to a DismissHandler, which then calls dismiss
 * on the handler's Looper thread. A content view must be set before show, and subclasses supply it
 * in init, which the constructor calls last.
 */
package com.cyrobex.tdlink.mp.tab;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.cyrobex.tdlink.mp.R;
import com.cyrobex.tdlink.mp.util.DialogUtils;

import java.lang.ref.WeakReference;

public class FloatingPopup {
    protected final View anchor;
    private View contentView;
    private final PopupWindow popup;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the popup.
     */
    private DismissHandler handler;
    private CountdownThread countdown;
    private Context context;
    private Drawable background = null;

    public FloatingPopup(View anchor) {
        this.anchor = anchor;
        this.context = anchor.getContext();
        this.popup = new PopupWindow(anchor.getContext());
        this.popup.setTouchInterceptor(null);
        this.handler = new DismissHandler(this);
        // init runs inside this constructor, so an override still sees fields that a subclass
        // constructor assigns at their defaults.
        init();
    }

    private void prepareWindow() {
        if (contentView== null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        // A countdown that is already running is kept, not restarted, so calling show again
        // without dismiss does not extend the time.
        startCountdown();
        if (background == null) {
            popup.setBackgroundDrawable(new BitmapDrawable(anchor.getContext().getResources()));
        } else {
            popup.setBackgroundDrawable(background);
        }
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setTouchable(true);
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setContentView(contentView);
    }

    /**
     * Return if the popup tab window is on screen now
     * */
    public boolean isShowing() {
        return popup.isShowing();
    }

    protected void init() {

    }

    protected void startCountdown() {
        if (countdown == null) {
            countdown = new CountdownThread(3000);
            countdown.start();
        }
    }

    /**
     * Does not stop the thread: reset restarts the wait from now, so the popup stays up for
     * another full timeout.
     */
    public synchronized void cancelCountdown() {
        if (countdown != null) {
            countdown.reset();
        }
    }

    public synchronized void dismiss() {
        popup.dismiss();
        if (countdown != null) {
            // Clearing the field orphans the running thread; its final check then posts nothing,
            // and the next show starts a fresh thread.
            countdown =null;
        }
        // Drops a dismiss message that was posted but not yet handled.
        handler.removeMessages(0);
    }

    public void hide() {
        dismiss();
    }

    /**
     * Dismisses the popup for good: a dismiss message still queued is dropped.
     */
    public void release() {
        dismiss();
        handler.removeCallbacksAndMessages(null);
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        popup.setContentView(contentView);
    }

    public void show() {
        prepareWindow();
        popup.setAnimationStyle(R.style.animations_floating_tab);
        contentView.measure(LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // With RIGHT gravity the x value is an inset from the right edge; the 25 dp go through
        // DialogUtils.toPixels with the dip unit.
        int margin = Math.round(DialogUtils.toPixels(context, 25.0F, TypedValue.COMPLEX_UNIT_DIP));
        popup.showAtLocation(anchor, Gravity.RIGHT | Gravity.CENTER_VERTICAL, margin, 0);
    }

    private static class DismissHandler extends Handler {
        private final WeakReference<FloatingPopup> popupRef;

        public DismissHandler(FloatingPopup pop) {
            popupRef = new WeakReference<>(pop);
        }

        @Override
        public void handleMessage(Message msg) {
            FloatingPopup pop = popupRef.get();
            if (pop != null) {
                switch(msg.what) {
                    case 0:
                        pop.dismiss();
                        break;
                    default:
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    private class CountdownThread extends Thread {
        private long timeout = 0;
        private volatile long startTime = 0;
        private volatile long lastTime = 0;

        public CountdownThread(long millis) {
            // A zero or negative timeout falls back to 3000 ms.
            if (millis > 0) {
                timeout = millis;
            } else {
                timeout = 3000;
            }
        }

        public void reset() {
            startTime = System.currentTimeMillis();
            lastTime = startTime;
        }

        @Override
        public void run() {
            reset();
            // Polls the clock in a tight loop. A reset from another thread moves startTime forward
            // and lengthens the wait, and the volatile fields let the loop see that write.
            while(lastTime - startTime < timeout) {
                lastTime = System.currentTimeMillis();
            }
            synchronized (FloatingPopup.this) {
                // Example: show, dismiss, then show again within 3 s. The first thread finds
                // countdown pointing at the second thread and stays silent, so only the second one
                // dismisses.
                if (countdown == this) {
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }
}
