/*
 * Provider information that carries a single integer type.
 */
package info

class ProviderInfo(val type: Int)
