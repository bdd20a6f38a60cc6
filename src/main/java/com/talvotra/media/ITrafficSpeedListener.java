/*
 * Receives the measured network speeds, in bytes per second.
 */
package com.talvotra.media;

public interface ITrafficSpeedListener {
    void onTrafficSpeedMeasured(double upStream, double downStream);
}
