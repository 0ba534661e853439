// Stand-in for the marketing SDK's SdkInstance: the instance's logger.
package com.moengage.core.internal.model

import com.moengage.core.internal.logger.Logger

class SdkInstance(val logger: Logger)
