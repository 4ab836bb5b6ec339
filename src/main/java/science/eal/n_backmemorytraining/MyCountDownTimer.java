/*
 * Passes CountDownTimer ticks and the final finish to a RunActivity held only weakly, so the timer
 * does not keep the activity reachable.
 */
package science.eal.n_backmemorytraining;

import android.os.CountDownTimer;

import java.lang.ref.WeakReference;

public class MyCountDownTimer extends CountDownTimer {

    private WeakReference<RunActivity> activityRef;

    public MyCountDownTimer(WeakReference<RunActivity> activityRef, long millisInFuture, long countDownInterval){

        super(millisInFuture, countDownInterval);

        this.activityRef = activityRef;
    }

    @Override
    public void onFinish() {
        if (activityRef != null) {
            if (activityRef.get() != null) {
                activityRef.get().timerFinish();

                // The reference is dropped after finishing, so any later callback does nothing.
                activityRef.clear();
                activityRef = null;
            }
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (activityRef != null) {
            if (activityRef.get() != null) {
                activityRef.get().timerTick();
            }
        }
    }

    /**
     * Lists the two callbacks the timer drives: one on each tick and one at the end.
     */
    public interface updateTimer{
        void timerTick();
        void timerFinish();
    }

}
