package pro.lanvario.sdk

/**
 * Marks public API that is still in beta and may change.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class LanvarioBeta
