package pro.lanvario.sdk

/**
 * Marks public API meant for Lanvario's own apps rather than for host apps.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
annotation class LanvarioInternal
