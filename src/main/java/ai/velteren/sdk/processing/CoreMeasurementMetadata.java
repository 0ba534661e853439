/*
 * Captures the time-zone and daylight-saving offsets when constructed. toJson serializes them,
 * together with a clock difference and a device model string, into the JSON that the native
 * measurement start receives.
 */
package ai.velteren.sdk.processing;

import ai.velteren.sdk.utils.Utils;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreMeasurementMetadata {

    private final Double diffFromNistInSeconds;
    private final String timeZone;
    private final String daylightSavingOffset;

    public CoreMeasurementMetadata(){
        this.diffFromNistInSeconds = 0D;
        this.timeZone = Utils.getTimeZoneOffset();
        this.daylightSavingOffset = Utils.getDaylightSavingOffset();
    }
    /**
     * A null diffFromNistInSeconds makes toJson omit that key, because JSONObject.put removes the
     * mapping when given a null value.
     */
    public CoreMeasurementMetadata(Double diffFromNistInSeconds){
        this.diffFromNistInSeconds = diffFromNistInSeconds;
        this.timeZone = Utils.getTimeZoneOffset();
        this.daylightSavingOffset = Utils.getDaylightSavingOffset();
    }

    /**
     * Returns the model alone when it already begins with the manufacturer, using a case-sensitive
     * check. Otherwise it joins the two and strips the spaces, so manufacturer Maker and model M 1
     * give MakerM1.
     */
    private String  deviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return (manufacturer + model).replace(" ", "");
        }
    }

    public String toJson() {
        JSONObject jsonObject = new JSONObject();
        // All puts share one try block. A JSONException, such as one from a NaN or infinite
        // difference, skips the remaining keys, and the partial object is still returned.
        try {
            jsonObject.put("DiffFromNistInSeconds", this.diffFromNistInSeconds);
            jsonObject.put("TimeZone", this.timeZone);
            jsonObject.put("DaylightSavingsTime", this.daylightSavingOffset);
            jsonObject.put("DeviceModel", this.deviceModel());
        } catch (JSONException ignored) {

        }

        return jsonObject.toString();
    }
}
