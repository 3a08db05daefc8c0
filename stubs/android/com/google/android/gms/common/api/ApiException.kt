// Stand-in for Google Play services' com.google.android.gms.common.api.ApiException (library
// play-services-base), which needs Google Play services on the device and is not a served
// package here. Only what the app reads: the status code (16 = CommonStatusCodes.CANCELED).
package com.google.android.gms.common.api

class ApiException(val statusCode: Int, message: String? = null) : Exception(message ?: "status $statusCode")
