/*
 * Builds a signal device for a requested type, passing the context, device id and configuration
 * through unchanged. Only POLAR yields a device; any other type returns null.
 */
package ai.velteren.sdk.ppg_data.ppg_device;

import ai.velteren.sdk.utils.OptionalMap;

import android.content.Context;

public abstract class PPGDeviceFactory {
    public static PPGSignalDevice create(Context context,
                                         PPGDeviceType type,
                                         String deviceId,
                                         OptionalMap configuration) {
        if (type == PPGDeviceType.POLAR) {
            return new PolarPPGSignalDevice(context, deviceId, configuration);
        } else {
            return null;
        }
    }
}
