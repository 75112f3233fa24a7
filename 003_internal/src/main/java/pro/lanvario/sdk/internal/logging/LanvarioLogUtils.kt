/*
 * Turns a Throwable into a one-item error list that carries its full stack trace text. Dates are
 * formatted with two shared SimpleDateFormat instances, and each is locked while it formats.
 */
package pro.lanvario.sdk.internal.logging

import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val utcIso8601Format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
    .apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * No zone is set here, so it uses the JVM default zone at the time this is created.
 */
private val localTime24HourFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

fun Throwable.toErrorList(): List<ErrorObject> =
    listOf(ErrorObject(javaClass.name, message, stackTraceString))

private val Throwable.stackTraceString: String
    get() = StringWriter().also {
        printStackTrace(PrintWriter(it))
    }.toString()

fun Date.toUtcIso8601String() = synchronized(utcIso8601Format) { utcIso8601Format.format(this) }

fun Date.toLocalTime24HourString() = synchronized(localTime24HourFormat) { localTime24HourFormat.format(this) }
