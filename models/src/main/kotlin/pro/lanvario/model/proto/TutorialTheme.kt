// Stand-in for the product's protobuf message TutorialTheme (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class TutorialTheme(
    val text: TextTheme? = null,
    val pickList: PickListTheme? = null
) : Message {
    companion object : Message.Companion<TutorialTheme>
}
