/*
 * A credential request made of parts, and retrieval exceptions for no credential, interruption or
 * cancellation under one base.
 */
package credentials

class Request(val parts: List<Any?>)

open class CredentialException(message: String?) : Exception(message)

open class GetCredentialException(message: String?) : CredentialException(message)

class NoCredentialException(message: String?) : GetCredentialException(message)

class InterruptedCredential(message: String?) : GetCredentialException(message)

class CanceledCredential(message: String?) : GetCredentialException(message)
