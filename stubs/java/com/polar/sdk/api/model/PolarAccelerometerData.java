// Stands in for the Polar BLE SDK: one batch of an accelerometer stream.
package com.polar.sdk.api.model;

import java.util.List;

/**
 * Unlike the SDK's data classes, neither class here defines equals, so instances with equal fields
 * compare unequal.
 */
public class PolarAccelerometerData {
    public static class PolarAccelerometerDataSample {
        private final long timeStamp;
        private final int x;
        private final int y;
        private final int z;

        /** timeStamp in nanoseconds, axes in mG. */
        public PolarAccelerometerDataSample(long timeStamp, int x, int y, int z) {
            this.timeStamp = timeStamp;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }
    }

    private final List<PolarAccelerometerDataSample> samples;

    public PolarAccelerometerData(List<PolarAccelerometerDataSample> samples) {
        this.samples = samples;
    }

    public List<PolarAccelerometerDataSample> getSamples() {
        return samples;
    }
}
