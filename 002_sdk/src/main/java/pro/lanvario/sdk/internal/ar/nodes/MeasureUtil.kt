/*
 * Turns a distance in metres into display text for the chosen unit. Millimetres round to a whole
 * number. Inches and feet round to the nearest half inch and mark the half with "½". Any other
 * unit gives centimetres, in half-centimetre steps below 10 cm and whole centimetres above that.
 */
package pro.lanvario.sdk.internal.ar.nodes

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.floor
import pro.lanvario.model.proto.Measure.Presentation.Units

internal object MeasureUtil {

    private const val INCHES_PER_METER = 39.3701f

    private const val MM_PER_METER = 1000f

    private const val CM_PER_METER = 100f

    private const val INCHES_PER_FOOT = 12f

    /**
     * For 0.5 m: millimetres give "500 mm", inches give "19½ in", feet give "1 ft 7½ in", and any
     * other unit gives "50 cm".
     */
    fun measureDisplayString(distanceInMeters: Float, units: Units): String =
            if (units == Units.MILLIMETERS){
                "${Math.rint(distanceInMeters.toDouble() * MM_PER_METER).toInt()} mm"
            } else if (units == Units.INCHES || units == Units.FEET) {
                // 0.5 m becomes 19.685 inches, and roundToHalf turns that into 19.5.
                val decimalInches = distanceInMeters * INCHES_PER_METER
                val roundedInches = roundToHalf(decimalInches)
                // The half mark is added only when the rounded value has a .5 fraction.
                val halfUnit = if (roundedInches == floor(roundedInches.toDouble()).toFloat()) "" else "½"
                val inchesString = when (units) {
                    Units.INCHES -> "${floor(roundedInches.toDouble()).toFloat().toInt()}$halfUnit in"
                    else -> {
                        // This is the fractional number of feet, e.g. 19.5 / 12 = 1.625, of which
                        // only the floor 1 is shown.
                        val whole = roundedInches / INCHES_PER_FOOT
                        val feetString =
                                if (whole >= 1) "${floor(whole.toDouble()).toFloat().toInt()} ft" else ""
                        // The inches left over after whole feet, e.g. 19.5 % 12 = 7.5, shown as
                        // "7½ in". At a quarter inch or less everything rounds to 0 and both parts
                        // are empty.
                        val inchesString = roundedInches % INCHES_PER_FOOT
                        val inchesDisplay =
                                if (inchesString > 0)
                                    "${floor(inchesString.toDouble()).toFloat().toInt()}$halfUnit in"
                                else
                                    ""
                        if (feetString.isNotEmpty()) {
                            "$feetString $inchesDisplay"
                        } else {
                            inchesDisplay
                        }
                    }
                }
                inchesString
            } else {
                val metric = distanceInMeters * CM_PER_METER
                // Below 10 cm the value keeps a half step, e.g. 0.0734 m becomes 7.34 and then
                // "7.5 cm".
                if (metric < 10)
                    "${roundToHalf(metric)} cm"
                else
                    "${Math.rint(metric.toDouble()).toInt()} cm"
            }

    /**
     * Doubles the value, rounds half to even, then halves it, e.g. 2.25 becomes 4.5, then 4, then
     * 2.0. setScale(1) only fixes one decimal, since the value is already a multiple of 0.5.
     */
    private fun roundToHalf(num: Float) = BigDecimal(num.times(2).let{Math.rint(it.toDouble()).toFloat()/2}.toDouble()).setScale(1, RoundingMode.HALF_EVEN).toFloat()
}
