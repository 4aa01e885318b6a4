/*
 * The Runnable reschedules itself on a Handler after each send. Each send runs in an AsyncTask, so
 * network work stays off the thread that runs the Handler. The running flag ensures that only one
 * chain of reports exists. onDestroy removes the pending callback to end that chain.
 * START_NOT_STICKY means the system does not restart the service after killing it.
 */
package com.altavo.ufimobile;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

/**
 * Started-only "auto status" service: while it runs, it sends the automatic location event
 * (AppState.reportLocationAuto) at once and then every REPORT_INTERVAL ms, until stopService.
 */
public class UpdateService extends Service {

    /**
     * 900000 ms is 15 minutes.
     */
    static final long REPORT_INTERVAL = 900000;

    private final Handler timer = new Handler();
    private final Runnable report = new Runnable() {
        public void run() {
            new SendAutoLocationTask().execute();
            timer.postDelayed(this, REPORT_INTERVAL);
        }
    };
    private boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands keep the one timer already running.
        if (!running) {
            running = true;
            timer.post(report);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        timer.removeCallbacks(report);
        running = false;
        super.onDestroy();
    }

    private class SendAutoLocationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // The empty argument is passed as is. The result only goes to the debug log, so a
            // failed send is not retried before the next interval.
            boolean sent = new AppState(UpdateService.this).reportLocationAuto("");
            Log.d("UpdateService", "auto location sent " + sent);
            return null;
        }
    }
}
