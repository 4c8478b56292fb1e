// Stand-in for the play-services credential provider: its three success lambdas, each handing
// the result to its callback.
package androidx.credentials.playservices

import app.channel.ClientCallback
import app.channel.RequestCallback
import app.channel.SignInCallback

object CredentialProviderPlayServicesImpl {
    @JvmStatic
    fun `$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(callback: ClientCallback, result: Any?) = callback.invoke(result)

    @JvmStatic
    fun `$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8`(callback: RequestCallback, result: Any?) = callback.invoke(result)

    @JvmStatic
    fun `$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(callback: SignInCallback, result: Any?) = callback.invoke(result)
}
