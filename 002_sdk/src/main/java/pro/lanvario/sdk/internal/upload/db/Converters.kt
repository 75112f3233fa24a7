/*
 * Converts the queued file type and status enums to and from the integer columns Room stores, so
 * QueuedFile rows can persist them.
 */
package pro.lanvario.sdk.internal.upload.db

import androidx.room.TypeConverter
import pro.lanvario.sdk.internal.upload.model.QueuedFileStatus
import pro.lanvario.sdk.internal.upload.model.QueuedFileType

class Converters {

    companion object {

        /**
         * A stored integer that matches no type's order yields null rather than an error.
         */
        @TypeConverter
        @JvmStatic
        fun intToQueuedFileType(rowValue: Int?): QueuedFileType? =
            rowValue?.let { value -> QueuedFileType.values().find { it.order == value } }

        @TypeConverter
        @JvmStatic
        fun queuedFileTypeToInt(queuedFileType: QueuedFileType?): Int? = queuedFileType?.order

        /**
         * Status is matched on its value field, while type uses order.
         */
        @TypeConverter
        @JvmStatic
        fun intToQueuedFileStatus(rowValue: Int?): QueuedFileStatus? =
            rowValue?.let { value -> QueuedFileStatus.values().find { it.value == value } }

        @TypeConverter
        @JvmStatic
        fun queuedFileStatusToInt(queuedFileStatus: QueuedFileStatus?): Int? =
            queuedFileStatus?.value
    }
}
