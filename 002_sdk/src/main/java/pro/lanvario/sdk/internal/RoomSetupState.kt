/*
 * Three room setup states: not set up, set up, or error.
 */
package pro.lanvario.sdk.internal

enum class RoomSetupState {
    NOT_SETUP,
    SETUP,
    ERROR
}
