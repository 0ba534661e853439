// Stand-in for the marketing SDK's logger: writes its messages to the Android log.
package com.moengage.core.internal.logger

import android.util.Log

class Logger(private val tag: String) {

    /**
     * Level 1 is an error; any other level, the verbose default included, is logged as verbose.
     */
    fun log(logLevel: Int = 5, tr: Throwable? = null, message: () -> String) {
        if (logLevel == 1) Log.e(tag, message(), tr) else Log.v(tag, message(), tr)
    }
}
