// Stand-in for the marketing SDK's CouldNotCreateViewException.
package com.moengage.inapp.internal.exceptions

class CouldNotCreateViewException(message: String) : Exception(message)
