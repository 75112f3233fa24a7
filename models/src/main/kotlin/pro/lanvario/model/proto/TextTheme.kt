// Stand-in for the product's protobuf message TextTheme (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class TextTheme(
    val viewStyle: ViewStyle? = null,
    val titleStyle: TextStyle? = null,
    val contentStyle: TextStyle? = null
) : Message {
    companion object : Message.Companion<TextTheme>
}
