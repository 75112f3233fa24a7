package pro.lanvario.sdk.internal.widget.laserpointer

/**
 * Reduces the laser pointer view to a single redraw request.
 */
interface ILaserPointerView {
    fun invalidate()
}
