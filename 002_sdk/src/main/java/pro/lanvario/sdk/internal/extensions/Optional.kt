/*
 * Wraps a value that may be null in a single non-null holder object.
 */
package pro.lanvario.sdk.internal.extensions

data class Optional<M>(val value: M?)
