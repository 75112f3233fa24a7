package pro.lanvario.sdk.internal

/**
 * Holds the fully qualified name "pro.lanvario.sdk.internal.SessionController", not the simple class
 * name.
 */
private val TAG = SessionController::class.java.name
