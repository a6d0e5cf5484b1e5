/*
 * Queues notifications from any caller and shows them one at a time on the thread that owns the
 * shared handler. show copies the view and duration into the Toast's notification, appends it to
 * the static queue and posts mainLoop. mainLoop shows the head only when nothing is showing, then
 * schedules a HideRunner after 2 or 5 seconds. HideRunner clears the showing flag, starts the
 * view's hide and posts mainLoop again after the animation duration, which takes the next entry;
 * the queue is guarded by locking on itself.
 */
package mitv.ganfan.volchangelistener;

import android.content.Context;
import android.os.Handler;

import java.util.LinkedList;

public class Toast {

    public static final int LENGTH_LONG = 1;
    public static final int LENGTH_SHORT = 0;
    static final String TAG = Toast.class.getName();
    /**
     * Shared by every Toast and kept in arrival order; each read or write of it happens inside a
     * block synchronized on this list.
     */
    private static LinkedList<ToastNotification> sQueue = new LinkedList<ToastNotification>();
    /**
     * Created during class initialization with no looper argument, so it binds to the looper of
     * the thread that first initializes Toast, and every mainLoop and HideRunner runs there.
     */
    private static Handler sMainHandler = new Handler();
    private static boolean mIsShowing = false;

    static {
        sMainHandler.getLooper();
    }

    private int mDuration;
    private Context mContext;

    private ToastView mView;
    /**
     * One notification per Toast, so showing the same Toast twice queues the same object twice;
     * cancel then removes only its first queued occurrence, and one already dequeued stays on
     * screen.
     */
    private Toast.ToastNotification mTN = null;

    public Toast(Context context) {
        mContext = context.getApplicationContext();
        mView = new ToastView(mContext);
        mTN = new ToastNotification(null);
    }

    private static Toast.ToastNotification dequeue() {
        synchronized (sQueue) {
            ToastNotification tn = null;
            if (sQueue.size() > 0) {
                tn = sQueue.removeFirst();
            }
            return tn;
        }
    }

    private void enqueue() {
        if (mTN != null) {
            synchronized (sQueue) {
                sQueue.addLast(mTN);
                sMainHandler.post(new Runnable() {

                    @Override public void run() {
                        mainLoop();
                    }
                });
            }
        }
    }

    public static boolean isShowing() {
        return mIsShowing;
    }

    static void mainLoop() {
        if (!mIsShowing) {
            ToastNotification tn = dequeue();
            if (tn != null && tn.mView != null) {
                mIsShowing = true;
                tn.mView.show();

                // LENGTH_LONG (1) gives 5000 ms; LENGTH_SHORT (0) or any other value gives 2000
                // ms.
                int duration = 2000;
                if (tn.mDuration == Toast.LENGTH_LONG) {
                    duration = 5000;
                }

                sMainHandler.postDelayed(new HideRunner(tn), duration);
            }
        }
    }

    public static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);

    }

    public static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context.getApplicationContext());
        ToastView tv = new ToastView(context.getApplicationContext());
        tv.setText(text);
        toast.mView = tv;
        toast.mDuration = duration;
        return toast;
    }

    public void cancel() {
        synchronized (sQueue) {
            if (mTN != null) {
                sQueue.remove(mTN);
            }
        }
    }

    public void setText(CharSequence text) {
        mView.setText(text);
    }

    public void show() {
        mTN.mView = mView;
        mTN.mDuration = mDuration;
        enqueue();
    }

    static class HideRunner implements Runnable {

        private ToastNotification mTN;

        public HideRunner(ToastNotification tn) {
            mTN = tn;
        }

        public void run() {
            if (mTN != null && mTN.mView != null) {
                mIsShowing = false;
                mTN.mView.hide();

                // The flag is already cleared, so this later mainLoop dequeues the next entry
                // after a 150 ms pause.
                sMainHandler.postDelayed(new Runnable() {
                    @Override public void run() {
                        mainLoop();
                    }
                }, ToastView.ANIMATION_DURATION);
            }
        }
    }

    private class ToastNotification {

        int mDuration;
        ToastView mView;

        public ToastNotification(ToastView view) {
            mView = view;
        }
    }
}
