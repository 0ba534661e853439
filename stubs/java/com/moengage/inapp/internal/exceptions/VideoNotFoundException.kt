// Stand-in for the marketing SDK's VideoNotFoundException.
package com.moengage.inapp.internal.exceptions

class VideoNotFoundException(message: String) : Exception(message)
