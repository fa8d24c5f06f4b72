/*
 * Declares a touch handler that is bound to a TouchHost through setHost and getHost, is told of
 * onStart and onEnd, and is handed each MotionEvent, answering with a boolean.
 */
package ui.gesture;

import android.view.MotionEvent;

public interface TouchCallback {

    void setHost(TouchHost host);

    TouchHost getHost();

    void onStart();

    void onEnd();

    boolean onTouchEvent(MotionEvent event);

}
