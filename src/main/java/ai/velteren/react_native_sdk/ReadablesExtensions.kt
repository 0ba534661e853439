/*
 * Helpers that read optional values from React Native bridge maps and write Kotlin values into
 * bridge arrays and maps, choosing the call by runtime type.
 */
package ai.velteren.react_native_sdk

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * A missing key yields false, not null, so an absent key and an explicit false look alike.
 */
fun ReadableMap.optBoolean(key: String): Boolean = if (this.hasKey(key)) this.getBoolean(key) else false

fun ReadableMap.optDouble(key: String): Double? = if (this.hasKey(key)) this.getDouble(key) else null

fun ReadableMap.optInt(key: String): Int? = if (this.hasKey(key)) this.getInt(key) else null

fun ReadableMap.optString(key: String): String? = if (this.hasKey(key)) this.getString(key) else null

/**
 * Dispatches on runtime type; a Long, Float or other unlisted type matches no branch and is
 * skipped.
 */
fun WritableArray.push(value: Any) {
  when (value) {
    is String -> this.pushString(value)
    is Int -> this.pushInt(value)
    is Double -> this.pushDouble(value)
    is Boolean -> this.pushBoolean(value)
    is ReadableMap -> this.pushMap(value)
    is ReadableArray -> this.pushArray(value)
  }
}

/**
 * Same dispatch as push, so an unlisted type leaves the key unset.
 */
fun WritableMap.put(key: String, value: Any) {
  when (value) {
    is String -> this.putString(key, value)
    is Int -> this.putInt(key, value)
    is Double -> this.putDouble(key, value)
    is Boolean -> this.putBoolean(key, value)
    is ReadableMap -> this.putMap(key, value)
    is ReadableArray -> this.putArray(key, value)
  }
}

/**
 * Example: listOf("a", 1, 2L) gives a two-element array, since the Long is skipped.
 */
fun List<Any>.toReadableArray(): ReadableArray {
  val writableArray = Arguments.createArray()
  for (i in this) {
    writableArray.push(i)
  }
  return writableArray
}
