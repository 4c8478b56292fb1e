/*
 * A name and value pair that compares and hashes by both fields.
 */
package platform

data class PlatformInfo(val name: String, val value: String)
