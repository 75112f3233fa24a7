// Stand-in for the product's protobuf message Tutorial (pbandk style), with only what the SDK uses.
package pro.lanvario.model.proto

import pbandk.Message

data class Tutorial(
    val id: String = "",
    val anchor: TutorialAnchor? = null,
    val start: Destination? = null,
    val steps: List<Step> = emptyList(),
    val elements: List<TutorialElement> = emptyList(),
    val catalog: List<CatalogItem> = emptyList(),
    val strings: List<RoomString> = emptyList(),
    val theme: TutorialTheme? = null
) : Message {
    companion object : Message.Companion<Tutorial>
}
