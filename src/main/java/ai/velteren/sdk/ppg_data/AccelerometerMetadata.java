/*
 * Serializes a single force-range value into a JSON object string with one key.
 */
package ai.velteren.sdk.ppg_data;

import org.json.JSONException;
import org.json.JSONObject;

public class AccelerometerMetadata {

    private final int forceRange;

    public AccelerometerMetadata(int forceRange) {
        this.forceRange = forceRange;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // If put throws, the exception is swallowed and an empty object "{}" is returned.
            json.put("ForceRange", forceRange);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
