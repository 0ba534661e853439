// Stands in for the Polar BLE SDK: the settings of a sensor stream.
package com.polar.sdk.api.model;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class PolarSensorSetting {
    public enum SettingType { SAMPLE_RATE, RESOLUTION, RANGE, CHANNELS }

    private final Map<SettingType, Set<Integer>> settings = new EnumMap<>(SettingType.class);

    /** One chosen value per setting. */
    public PolarSensorSetting(Map<SettingType, Integer> settings) {
        settings.forEach((type, value) -> this.settings.put(type, Collections.singleton(value)));
    }

    public Map<SettingType, Set<Integer>> getSettings() {
        return settings;
    }
}
