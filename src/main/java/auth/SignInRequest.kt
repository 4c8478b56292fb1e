package auth

/** A sign-in request: the options it is made with. */
class SignInRequest(val options: Map<String, Any?>)
