/*
 * Measures the upload and download speed from the TrafficStats byte counters once a second while
 * started, and tells every registered listener on the main thread.
 */
package com.talvotra.media;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrafficSpeedMeasurer {

    /**
     * ALL counts the traffic of every network of the device.
     */
    public enum TrafficType { ALL }

    private static final long INTERVAL_MS = 1000;

    /**
     * Copy-on-write so the measuring loop can iterate while listeners are added or removed from
     * other threads.
     */
    private final List<ITrafficSpeedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Handler on the main looper, so each measure run and every listener call happen on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastTxBytes;
    private long lastRxBytes;
    private long lastTime;
    private boolean measuring;

    private final Runnable measure = new Runnable() {
        @Override
        public void run() {
            long txBytes = txBytes();
            long rxBytes = rxBytes();
            long now = SystemClock.elapsedRealtime();
            // Divides by the real elapsed time, at least 1 ms, so a late run does not inflate the
            // rate; for example 3000 bytes over 1500 ms gives 2000 bytes per second.
            double seconds = Math.max(now - lastTime, 1) / 1000.0;
            // A counter that drops gives zero rather than a negative speed.
            double upStream = Math.max(txBytes - lastTxBytes, 0) / seconds;
            double downStream = Math.max(rxBytes - lastRxBytes, 0) / seconds;
            lastTxBytes = txBytes;
            lastRxBytes = rxBytes;
            lastTime = now;
            for (ITrafficSpeedListener listener : listeners) {
                listener.onTrafficSpeedMeasured(upStream, downStream);
            }
            // Takes the same lock as stopMeasuring, so a stop that lands during a run is seen here
            // and no further run is posted.
            synchronized (TrafficSpeedMeasurer.this) {
                handler.removeCallbacks(this);
                if (measuring) handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public TrafficSpeedMeasurer(TrafficType trafficType) {
        // ALL is the only type, so the counters are always the device totals.
    }

    public void registerListener(ITrafficSpeedListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ITrafficSpeedListener listener) {
        listeners.remove(listener);
    }

    public synchronized void startMeasuring() {
        // A second start is ignored, which keeps one loop and the first baseline.
        if (measuring) return;
        measuring = true;
        // Baseline taken at start so the first report covers only the first interval.
        lastTxBytes = txBytes();
        lastRxBytes = rxBytes();
        lastTime = SystemClock.elapsedRealtime();
        handler.postDelayed(measure, INTERVAL_MS);
    }

    public synchronized void stopMeasuring() {
        measuring = false;
        handler.removeCallbacks(measure);
    }

    private long txBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    private long rxBytes() {
        return TrafficStats.getTotalRxBytes();
    }
}
