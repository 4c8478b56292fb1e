// Stand-in for Firebase's registrar: only its turning of a name into a safe value.
package com.google.firebase

object FirebaseCommonRegistrar {
    /** [name] with each character that is not a letter, digit, '.' or '-' made '_'. */
    @JvmStatic
    fun safeValue(name: String): String = name.replace(Regex("[^A-Za-z0-9.\\-]"), "_")
}
