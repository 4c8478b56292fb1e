/*
 * Lets a listenable future of any element type be named without a type argument.
 */
package listenable

typealias ListenableResult = results.ListenableResult<*>
