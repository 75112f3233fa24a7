package pro.lanvario.sdk.internal.telecom

/**
 * Where an incoming call was answered: the SDK's notification or the system call UI.
 */
enum class AnsweredFrom {
    NOTIFICATION,
    SYSTEM
}
