/*
 * Distinguishes a world-facing camera from one pointed at the person.
 */
package pro.lanvario.sdk.internal.ui

enum class CameraDirection {
    CAMERA_DIRECTION_WORLD,
    CAMERA_DIRECTION_PERSON;
}
