// Stand-in for the play-services API exception that the sign-in flow fails with: a status code
// and a message.
package com.google.android.gms.common.api

class e_2(val statusCode: Int, message: String?) : Exception(message)
