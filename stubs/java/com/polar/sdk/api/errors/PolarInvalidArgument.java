// Stands in for the Polar BLE SDK: thrown for a device id the API does not know.
package com.polar.sdk.api.errors;

public class PolarInvalidArgument extends Exception {
    public PolarInvalidArgument(String message) {
        super(message);
    }
}
