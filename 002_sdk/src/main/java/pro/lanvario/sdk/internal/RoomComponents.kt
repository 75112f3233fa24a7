/*
 * Flags for which room components are on, all off by default, plus a starting tutorial id.
 */
package pro.lanvario.sdk.internal

data class RoomComponents(
    val video: Boolean = false,
    val callControls: Boolean = false,
    val remoteLanvario: Boolean = false,
    val tutorial: Boolean = false,
    val startingTutorialId: String = ""
)
