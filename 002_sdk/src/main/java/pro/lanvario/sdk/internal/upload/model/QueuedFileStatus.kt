/*
 * Upload states with Int codes, from ERROR at -1 through RETRY at 4.
 */
package pro.lanvario.sdk.internal.upload.model

enum class QueuedFileStatus(val value: Int) {
    ERROR(-1),
    NEW(0),
    PENDING(1),
    UPLOADING(2),
    UPLOADED(3),
    RETRY(4)
}
