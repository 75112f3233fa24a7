// Stand-in for the product's protobuf message PickListTheme (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class PickListTheme(
    val optionViewStyle: ViewStyle? = null,
    val optionTextStyle: TextStyle? = null
) : Message {
    companion object : Message.Companion<PickListTheme>
}
