package pro.lanvario.sdk.internal.widget.laserpointer

// Maximum radius of the laser dot circle, in dp.
const val MAX_LASER_DOT_RADIUS_DP = 8
