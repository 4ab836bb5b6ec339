/*
 * Runs a timed series of trials on an AsyncTask background thread and drives RunActivity through
 * progress updates on the UI thread. Each trial publishes type 1 (realTimeFeedback), then type 2
 * (clearRealTimeFeedback), then type 3 (adjustStimuli), and sleeps for the rest of mTrialLength.
 * onPostExecute then shows the scores. The volatile mRunning and paused flags are shared with the
 * UI thread: pause and resume set paused, and cleanup stops the loop and interrupts the background
 * thread.
 */
package science.eal.n_backmemorytraining;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class TrialRunner extends AsyncTask<Void, Integer, Void>
{

    private volatile boolean mRunning    = false;
    private volatile boolean paused      = false;
    private Thread backgroundThread;

    private final long mTrialLength;
    private final long pauseWhileInvisible;
    private final long pauseWhileRealTimeFeedback;
    private final boolean mRealTimeFeedback;

    private WeakReference<RunActivity> activityRef;

    private final int nTrials;
    /**
     * The index of the next trial; a runner made with iter 5 and nTrials 20 runs trials 5 to 19.
     */
    private int iter;

    @Override
    public Void doInBackground(Void... voids)
    {
        // Kept so that cleanup, which runs on the UI thread, can interrupt this thread's sleeps.
        backgroundThread = Thread.currentThread();

        mRunning = true;
        paused = false;

        sleepThread(1000);

        while (iter < nTrials && mRunning){
            int t_on = 8;

            publishProgress(1, iter);

            // check if thread should pause
            pauseTimer(t_on);


            if (mRealTimeFeedback) {
                sleepThread(pauseWhileRealTimeFeedback);
            }

            publishProgress(2);


            sleepThread(pauseWhileInvisible);


            publishProgress(3, iter);

            // check if thread should pause
            pauseTimer(t_on);

            // remaining time of the trial
            long totalSleep;
            if (!mRealTimeFeedback) {
                // The two pauseTimer calls can take up to 2 * t_on ms. With a 2000 ms trial the
                // remainder is 2000 - 50 - 16 = 1934 ms, or 1734 ms when the 200 ms feedback pause
                // is also taken.
                totalSleep =  mTrialLength - pauseWhileInvisible - 2 * t_on;
            } else {
                totalSleep =  mTrialLength - 2 * t_on - pauseWhileInvisible - pauseWhileRealTimeFeedback;
            }

            sleepThread(totalSleep);

            while (paused && mRunning) {
                // Pause until resumed
                sleepThread(5);
            }

            iter++;
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer[] values) {
        int type = values[0];
        // stop once the task has ended or the activity is gone
        if (!mRunning || activityRef == null || activityRef.get() == null || activityRef.get().isFinishing()) {
            cleanup();
            return;
        }
        switch (type) {
            case 1:
                activityRef.get().realTimeFeedback(values[1]);
                break;
            case 2:
                activityRef.get().clearRealTimeFeedback();
                break;
            case 3:
                activityRef.get().adjustStimuli(values[1]);
                break;
            case 4:
                activityRef.get().calculateScoresDisplay();
                break;
        }
    }

    @Override
    public void onPostExecute(Void result) {
        if (activityRef != null && activityRef.get() != null) {
            activityRef.get().calculateScoresDisplay();
        }
        cleanup();
    }

    @Override
    public void onCancelled() {
        cleanup();
    }

    public TrialRunner(WeakReference<RunActivity> activity, long trialLength, int nTrials, int iter, boolean realTimeFeedback)
    {
        mTrialLength = trialLength;
        // Fixed gaps in milliseconds: 50 between clearing and adjustStimuli, and 200 of feedback
        // when it is enabled.
        pauseWhileInvisible = 50;
        pauseWhileRealTimeFeedback = 200;

        activityRef = activity;
        this.nTrials = nTrials;
        this.iter = iter;

        this.mRealTimeFeedback = realTimeFeedback;
    }

    private void pauseTimer(int t_on) {
        // Waits at most t_on / 2 steps of 2 ms, so 8 gives at most 8 ms, and returns at once when
        // not paused or once stopped.
        int countdown = t_on/2;
        while (paused && mRunning && countdown > 0) {
            countdown--;
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void sleepThread(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            // An interrupt ends only the current sleep; the rest of the trial still runs, and the
            // loop stops at its next mRunning check.
            e.printStackTrace();
        }
    }

    public void cleanup() {
        mRunning = false;
        paused = false;
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }

        if (backgroundThread != null) {
            backgroundThread.interrupt();
            backgroundThread = null;
        }
    }

    public boolean isRunning() {
        // False before doInBackground starts and after cleanup, because backgroundThread is null
        // at those times.
        return backgroundThread != null && backgroundThread.isAlive();
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    // callbacks
    public interface refreshUI {
        void realTimeFeedback(int progressIdx);
        void clearRealTimeFeedback();
        void adjustStimuli(int progressIdx);
        void calculateScoresDisplay();
    }


}
