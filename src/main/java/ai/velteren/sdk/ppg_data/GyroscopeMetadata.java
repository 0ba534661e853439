/*
 * Serializes a single velocity-range value into a JSON object string with one key.
 */
package ai.velteren.sdk.ppg_data;

import org.json.JSONException;
import org.json.JSONObject;

public class GyroscopeMetadata {

    private final int velocityRange;

    public GyroscopeMetadata(int velocityRange) {
        this.velocityRange = velocityRange;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            // If put throws, the exception is swallowed and the empty object "{}" is returned
            // instead.
            json.put("VelocityRange", velocityRange);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
