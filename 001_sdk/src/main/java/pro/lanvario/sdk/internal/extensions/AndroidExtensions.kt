/*
 * Shared Android helpers for the SDK. They build ViewModel factories, show alert dialogs and
 * snackbars, and carry pbandk protobuf messages through Bundles and Intents as encoded byte
 * arrays. They also apply ViewStyle and TextStyle values to views, convert between dp and px, run
 * one-shot layout and MotionLayout callbacks, and turn tracking-pause reasons and addresses into
 * display text. The functions are independent top-level extensions. The style helpers share dpToPx
 * for density scaling, and address formatting reads the private states map. The dialog helpers
 * call requireContext, so the fragment must be attached when they run.
 */
package pro.lanvario.sdk.internal.extensions

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Address
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.snackbar.Snackbar
import pbandk.decodeFromByteArray
import pbandk.encodeToByteArray
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingPausedReason.*
import pro.lanvario.model.proto.TextStyle
import pro.lanvario.model.proto.ViewStyle
import pro.lanvario.sdk.R
import java.util.Locale

/**
 * The reified overload captures T's class so callers only pass the constructing lambda. It then
 * delegates to the overload that takes the class explicitly.
 */
internal inline fun <reified T : ViewModel> viewModelFactory(noinline factory: () -> T): ViewModelProvider.Factory {
    return viewModelFactory(T::class.java, factory)
}

/**
 * create calls factory() anew each time it is asked for viewModelClass or any supertype of it,
 * since isAssignableFrom is checked from the requested class. Any unrelated requested class throws
 * IllegalArgumentException.
 */
internal inline fun <T : ViewModel> viewModelFactory(viewModelClass: Class<T>,
                                                      noinline factory: () -> T): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        /**
         * VM is erased at runtime, so the cast cannot be checked. The isAssignableFrom test below
         * is what ties the produced T to the requested type.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM {
            if (modelClass.isAssignableFrom(viewModelClass)) {
                return factory() as VM
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}

/**
 * The dialog is not cancelable and has a single OK button, so the only way to close it runs
 * positiveButtonAction.
 */
fun Fragment.showPermissionRationaleDialog(title: String,
                                           message: String,
                                           positiveButtonAction: DialogInterface.OnClickListener) {
    AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_ok, positiveButtonAction)
            .create()
            .show()
}

/**
 * The positive button opens this app's details page in system settings, where permissions can be
 * changed. The negative button only dismisses the dialog.
 */
@SuppressLint("RestrictedApi")
fun Fragment.showSettingsDialog(title: String, message: String) {
    AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_open_settings) { _, _ ->
                Intent().apply {
                    action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    // A package: URI carrying this app's package name selects whose details page
                    // the settings screen shows.
                    data = Uri.fromParts("package",
                                         requireContext().applicationContext.packageName,
                                         null)
                    // Starts the settings screen in its own task rather than stacking it on the
                    // caller's task.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(this)
                }
            }
            .setNegativeButton(R.string.dialog_button_dismiss) { dialog, _ -> dialog.dismiss() }
            .create().show()
}

/**
 * A labelRes of 0 means the manifest label was not given as a string resource. In that case the
 * plain nonLocalizedLabel is used instead of a localized lookup.
 */
fun Context.applicationName(): String {
    val applicationInfo = this.applicationInfo
    val stringId = applicationInfo.labelRes
    val label = if (stringId == 0) applicationInfo.nonLocalizedLabel.toString()
    else this.getString(stringId)

    return label
}

/**
 * Stores the message's encoded bytes under key, and a null value stores a null byte array. Reading
 * it back needs getProto with the companion of the same message type.
 */
fun <T : pbandk.Message> Bundle.putProto(key: String?, value: T?) {
    return putByteArray(key, value?.encodeToByteArray())
}

/**
 * Returns null when the key is missing or holds null. Otherwise the bytes are decoded with the
 * given parser companion.
 */
fun <T : pbandk.Message> Bundle.getProto(key: String, parser: pbandk.Message.Companion<T>): T? {
    return getByteArray(key)?.let { parser.decodeFromByteArray(it) }
}

/**
 * The value must be non-null; it is encoded to bytes. The intent is returned so calls can be
 * chained like the platform putExtra.
 */
fun <T : pbandk.Message> Intent.putExtra(name: String, value: T): Intent {
    return putExtra(name, value.encodeToByteArray())
}

/**
 * Returns null when no byte-array extra exists under name. Otherwise the bytes are decoded with
 * the given parser companion.
 */
fun <T : pbandk.Message> Intent.getProtoExtra(name: String, parser: pbandk.Message.Companion<T>): T? {
    return getByteArrayExtra(name)?.let { parser.decodeFromByteArray(it) }
}

/**
 * Every argument is optional. A missing title, message or button label falls back to the generic
 * unexpected-error strings and the okay label. onDismiss runs right after the only button
 * dismisses the dialog.
 */
fun Fragment.displayDialog(title: String? = null,
                           message: String? = null,
                           buttonText: String? = null,
                           onDismiss: (() -> Unit)? = null) {

    AlertDialog.Builder(requireContext()).apply {
        setTitle(title ?: getString(R.string.unexpected_error_title))
        setMessage(message ?: getString(R.string.unexpected_error_message))
        setCancelable(false)
        setPositiveButton(buttonText ?: getString(R.string.dialog_okay)) { dialog, _ ->
            dialog?.dismiss()
            onDismiss?.invoke()
        }
    }.show()
}

/**
 * Like [displayDialog], with a second button: each button runs its own listener. The dialog is
 * not cancelable, so it closes only through one of the buttons.
 */
fun Fragment.showTwoButtonDialog(title: String,
                                 message: String,
                                 positiveButtonText: String,
                                 positiveButtonAction: DialogInterface.OnClickListener,
                                 negativeButtonText: String,
                                 negativeButtonAction: DialogInterface.OnClickListener) {
    AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positiveButtonText, positiveButtonAction)
            .setNegativeButton(negativeButtonText, negativeButtonAction)
            .create()
            .show()
}

/**
 * Shows the message at the bottom of the fragment's view for duration ms; nothing is shown while
 * there is no view.
 */
fun displaySnackbar(fragment: Fragment, view: View?, message: String, duration: Int) {
    (view ?: fragment.view)?.let {
        Snackbar.make(it, message, duration).show()
    }
}

/**
 * True while the device is in a phone call or in another app's voice or video call.
 */
fun AudioManager.isInCall(): Boolean =
    mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION

/**
 * Extension method to delay execution of a task until the View has been measured
 */
@SuppressLint("ObsoleteSdkInt")
inline fun <T : View> T.afterMeasured(crossinline f: T.() -> Unit) {
    // A global layout listener fires on every layout pass. This one stays registered until the
    // first pass where both dimensions are non-zero, so f runs once. If the view never gets a
    // size, f never runs.
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                // Removing the listener before calling f keeps any layout that f itself triggers
                // from invoking f again.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f(this@afterMeasured)
            }
        }
    })
}

/**
 * Applies padding first, then corner radii, then background colour. An existing GradientDrawable
 * background is reused so radius and colour end up on one drawable. Any other background type is
 * replaced with a new GradientDrawable.
 */
fun View.applyStyle(style: ViewStyle, context: Context) {
    applyPadding(this, style.padding, context)
    if (style.borderRadius.isNotEmpty()) {
        val drawable = (background as? GradientDrawable) ?: GradientDrawable()
        applyBorderRadius(drawable, style.borderRadius, context)
        background = drawable
    }
    if (style.backgroundColor.isNotBlank()) {
        // After the radius step the background is already a GradientDrawable, so the colour is set
        // on that same drawable. Color.parseColor throws IllegalArgumentException for a string it
        // cannot parse.
        val drawable = (background as? GradientDrawable) ?: GradientDrawable()
        drawable.setColor(Color.parseColor(style.backgroundColor))
        background = drawable
    }
}

/**
 * A font name maps to an asset path, for example "Roboto" becomes fonts/Roboto.ttf. Locale.ROOT
 * keeps the formatting independent of the device locale. A blank font, non-positive size or blank
 * colour leaves that property unchanged.
 */
fun TextView.applyStyle(style: TextStyle, assets: AssetManager) {
    if (style.font.isNotBlank()) {
        val filePath = String.format(Locale.ROOT, "fonts/%s.ttf", style.font)
        val typeface = Typeface.createFromAsset(assets, filePath)
        setTypeface(typeface)
    }
    if (style.size > 0) {
        // The single-argument setTextSize interprets the value in sp units.
        setTextSize(style.size)
    }
    if (style.color.isNotBlank()) {
        setTextColor(Color.parseColor(style.color))
    }
}

/**
 * Values follow a shorthand. One value pads every side. Two values are vertical then horizontal.
 * Four values are taken as start, top, end, bottom, the order setPaddingRelative expects. Any
 * other count leaves padding untouched. Example: [8, 16] at 320 dpi gives 16px top and bottom and
 * 32px start and end.
 */
private fun applyPadding(view: View, values: List<Int>, context: Context) {
    when (values.size) {
        1 -> {
            val padding = dpToPx(values[0].toFloat(), context).toInt()
            view.setPaddingRelative(padding, padding, padding, padding)
        }
        2 -> {
            val topBottom = dpToPx(values[0].toFloat(), context).toInt()
            val startEnd = dpToPx(values[1].toFloat(), context).toInt()
            view.setPaddingRelative(startEnd, topBottom, startEnd, topBottom)
        }
        4 -> {
            view.setPaddingRelative(
                dpToPx(values[0].toFloat(), context).toInt(),
                dpToPx(values[1].toFloat(), context).toInt(),
                dpToPx(values[2].toFloat(), context).toInt(),
                dpToPx(values[3].toFloat(), context).toInt()
            )
        }
        else -> {} // No-op
    }
}

/**
 * cornerRadii takes eight values, an x and y radius for each corner: top-left, top-right,
 * bottom-right, bottom-left. One value sets a uniform cornerRadius. Two values give every corner
 * the same x (first) and y (second) radius. Eight values are used as given, and any other count
 * changes nothing.
 */
private fun applyBorderRadius(drawable: GradientDrawable, values: List<Float>, context: Context) {
    when (values.size) {
        1 -> drawable.cornerRadius = dpToPx(values[0], context)
        2 -> {
            val horizontal = dpToPx(values[0], context)
            val vertical = dpToPx(values[1], context)
            drawable.cornerRadii = floatArrayOf(
                horizontal, vertical,
                horizontal, vertical,
                horizontal, vertical,
                horizontal, vertical
            )
        }
        8 -> {
            drawable.cornerRadii = floatArrayOf(
                dpToPx(values[0], context),
                dpToPx(values[1], context),
                dpToPx(values[2], context),
                dpToPx(values[3], context),
                dpToPx(values[4], context),
                dpToPx(values[5], context),
                dpToPx(values[6], context),
                dpToPx(values[7], context)
            )
        }
    }
}

/**
 * The scale factor is densityDpi divided by DENSITY_DEFAULT (160). At 480 dpi the factor is 3.0,
 * so 10dp becomes 30px. pxToDp divides by the same factor, so the two functions invert each other.
 */
fun dpToPx(dp: Float, context: Context): Float {
    return dp * (context.resources
        .displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

fun pxToDp(px: Float, context: Context): Float {
    return px / (context.resources
        .displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

/**
 * setTransitionListener holds a single listener, so this replaces any listener already set. On the
 * first completed transition it clears itself and then calls onTransitionEnd, so the callback
 * fires once.
 */
fun MotionLayout.doOnTransitionEnd(onTransitionEnd: () -> Unit) {
    setTransitionListener(object: MotionLayout.TransitionListener {
        override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {}
        override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {}
        override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {}

        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
            setTransitionListener(null)
            onTransitionEnd()
        }
    })
}

/**
 * Returns a string resource id for each known pause reason. UNKNOWN and unrecognized enum values,
 * which pbandk represents as UNRECOGNIZED instances, return null so callers can show no message.
 */
fun CameraTrackingPausedReason.toStringResource(): Int? {
    return when (this) {
        INITIALIZING -> R.string.camera_tracking_paused_reason_initializing
        RELOCALIZING -> R.string.camera_tracking_paused_reason_relocalizing
        EXCESSIVE_MOTION -> R.string.camera_tracking_paused_reason_excessive_motion
        INSUFFICIENT_FEATURES -> R.string.camera_tracking_paused_reason_insufficient_features
        INSUFFICIENT_LIGHT -> R.string.camera_tracking_paused_reason_insufficient_light
        CAMERA_UNAVAILABLE -> R.string.camera_tracking_paused_reason_camera_unavailable
        BAD_STATE -> R.string.camera_tracking_paused_reason_bad_state
        UNKNOWN -> null
        is UNRECOGNIZED -> null
    }
}

/**
 * When adminArea is a full name found in states, it is replaced by its postal abbreviation;
 * otherwise it is kept as is. For example, "California" becomes "CA". Any null field is printed as
 * the text "null" by the string template.
 */
fun Address.toFormattedString(): String {
    val state = if (locale == Locale.US) {
        states[adminArea] ?: adminArea
    } else {
        states[adminArea] ?: adminArea
    }

    return "$featureName $thoroughfare, $locality $state $postalCode, $countryName"
}

// Full state and province names mapped to their postal abbreviations
private var states: Map<String, String> = HashMap<String, String>().apply {
    // The map is built once at file initialisation. Lookups are exact and case-sensitive, so keys
    // must match adminArea spelling exactly.
    put("Alabama", "AL")
    put("Alaska", "AK")
    put("Alberta", "AB")
    put("American Samoa", "AS")
    put("Arizona", "AZ")
    put("Arkansas", "AR")
    put("Armed Forces (AE)", "AE")
    put("Armed Forces Americas", "AA")
    put("Armed Forces Pacific", "AP")
    put("British Columbia", "BC")
    put("California", "CA")
    put("Colorado", "CO")
    put("Connecticut", "CT")
    put("Delaware", "DE")
    put("District Of Columbia", "DC")
    put("Florida", "FL")
    put("Georgia", "GA")
    put("Guam", "GU")
    put("Hawaii", "HI")
    put("Idaho", "ID")
    put("Illinois", "IL")
    put("Indiana", "IN")
    put("Iowa", "IA")
    put("Kansas", "KS")
    put("Kentucky", "KY")
    put("Louisiana", "LA")
    put("Maine", "ME")
    put("Manitoba", "MB")
    put("Maryland", "MD")
    put("Massachusetts", "MA")
    put("Michigan", "MI")
    put("Minnesota", "MN")
    put("Mississippi", "MS")
    put("Missouri", "MO")
    put("Montana", "MT")
    put("Nebraska", "NE")
    put("Nevada", "NV")
    put("New Brunswick", "NB")
    put("New Hampshire", "NH")
    put("New Jersey", "NJ")
    put("New Mexico", "NM")
    put("New York", "NY")
    put("Newfoundland", "NF")
    put("North Carolina", "NC")
    put("North Dakota", "ND")
    put("Northwest Territories", "NT")
    put("Nova Scotia", "NS")
    put("Nunavut", "NU")
    put("Ohio", "OH")
    put("Oklahoma", "OK")
    put("Ontario", "ON")
    put("Oregon", "OR")
    put("Pennsylvania", "PA")
    put("Prince Edward Island", "PE")
    put("Puerto Rico", "PR")
    put("Quebec", "PQ")
    put("Rhode Island", "RI")
    put("Saskatchewan", "SK")
    put("South Carolina", "SC")
    put("South Dakota", "SD")
    put("Tennessee", "TN")
    put("Texas", "TX")
    put("Utah", "UT")
    put("Vermont", "VT")
    put("Virgin Islands", "VI")
    put("Virginia", "VA")
    put("Washington", "WA")
    put("West Virginia", "WV")
    put("Wisconsin", "WI")
    put("Wyoming", "WY")
    put("Yukon Territory", "YT")
}
