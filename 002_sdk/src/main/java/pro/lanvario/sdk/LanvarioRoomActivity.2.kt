package pro.lanvario.sdk

import android.util.Rational
import android.view.Window

/**
 * Width over height of the decor view, e.g. 1080 wide by 1920 tall gives 1080:1920.
 */
private fun Window.widthToHeightRatio(): Rational = Rational(decorView.width, decorView.height)
