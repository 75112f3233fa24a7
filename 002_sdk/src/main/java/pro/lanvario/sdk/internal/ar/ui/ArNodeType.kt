/*
 * Lists the three kinds of node an AddNode operation can create.
 */
package pro.lanvario.sdk.internal.ar.ui

internal enum class ArNodeType {
    ELEMENT_GROUP, FOCAL_POINT, CATALOG
}
