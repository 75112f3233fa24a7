// Stand-in for the pbandk protobuf runtime: the well-known type google.protobuf.Timestamp.
package pbandk.wkt

import pbandk.Message

data class Timestamp(
    val seconds: Long = 0L,
    val nanos: Int = 0
) : Message {
    companion object : Message.Companion<Timestamp>
}
