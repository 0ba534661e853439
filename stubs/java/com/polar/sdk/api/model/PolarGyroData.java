// Stands in for the Polar BLE SDK: one batch of a gyroscope stream.
package com.polar.sdk.api.model;

import java.util.List;

public class PolarGyroData {
    public static class PolarGyroDataSample {
        private final long timeStamp;
        private final float x;
        private final float y;
        private final float z;

        /** timeStamp in nanoseconds, axes in degrees per second. */
        public PolarGyroDataSample(long timeStamp, float x, float y, float z) {
            this.timeStamp = timeStamp;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getZ() {
            return z;
        }
    }

    private final List<PolarGyroDataSample> samples;

    public PolarGyroData(List<PolarGyroDataSample> samples) {
        this.samples = samples;
    }

    public List<PolarGyroDataSample> getSamples() {
        return samples;
    }
}
