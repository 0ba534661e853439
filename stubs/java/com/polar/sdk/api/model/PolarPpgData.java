// Stands in for the Polar BLE SDK: one batch of a PPG stream.
package com.polar.sdk.api.model;

import java.util.List;

public class PolarPpgData {
    /**
     * Only PPG3_AMBIENT1 is declared here; the SDK's enum has more PPG frame types.
     */
    public enum PpgDataType { PPG3_AMBIENT1 }

    public static class PolarPpgSample {
        private final long timeStamp;
        private final List<Integer> channelSamples;

        /** timeStamp in nanoseconds; channel samples are the three PPG values, then the ambient one. */
        public PolarPpgSample(long timeStamp, List<Integer> channelSamples) {
            this.timeStamp = timeStamp;
            this.channelSamples = channelSamples;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public List<Integer> getChannelSamples() {
            return channelSamples;
        }
    }

    private final List<PolarPpgSample> samples;
    private final PpgDataType type;

    public PolarPpgData(List<PolarPpgSample> samples, PpgDataType type) {
        this.samples = samples;
        this.type = type;
    }

    public List<PolarPpgSample> getSamples() {
        return samples;
    }

    public PpgDataType getType() {
        return type;
    }
}
