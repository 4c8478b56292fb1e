/*
 * Gives the sign-in credential request and its error-delivering runnable other names.
 */
package intent

typealias PendingRequest = signin.CredentialRequest

typealias PendingRunnable = signin.RequestRunnable
