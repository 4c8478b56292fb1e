// Stand-in for the play-services credential provider: its three success listeners, each handing
// the result to its callback.
package androidx.credentials.playservices

import app.channel.ClientCallback
import app.channel.RequestCallback
import app.channel.SignInCallback

object CredentialProviderPlayServicesImpl {
    @JvmStatic
    fun onClientSuccess(callback: ClientCallback, result: Any?) = callback.invoke(result)

    @JvmStatic
    fun onRequestSuccess(callback: RequestCallback, result: Any?) = callback.invoke(result)

    @JvmStatic
    fun onSignInSuccess(callback: SignInCallback, result: Any?) = callback.invoke(result)
}
