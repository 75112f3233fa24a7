/*
 * Maps a tutorial onto room wall items and reads tutorial items back from a wall stream. Stream
 * filters pick the tutorial and tutorial-state items out of an observable of wall items. Writer
 * extensions add, update or remove a tutorial's state, strings, catalog items and element groups,
 * all under ids prefixed "tutorial:<tutorialId>:". Each element group entry is built by resolving
 * its element and presentation ids within the tutorial and then merging the tutorial's top-level
 * theme into text and pick-list presentations. Every item written gets anonymous owners and the
 * current timestamp.
 */
@file:JvmName("TutorialExtensions")

package pro.lanvario.sdk.internal.tutorial

import io.reactivex.Observable
import pbandk.plus
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.ElementPresentation
import pro.lanvario.model.proto.Presentation
import pro.lanvario.model.proto.RoomString
import pro.lanvario.model.proto.Step
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.model.proto.TutorialElement
import pro.lanvario.model.proto.TutorialState
import pro.lanvario.model.proto.TutorialTheme
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.ar.ArController
import pro.lanvario.sdk.internal.ar.UnknownCatalogItemException
import pro.lanvario.sdk.internal.extensions.currentTimestamp
import pro.lanvario.sdk.internal.model.AnchorId
import pro.lanvario.sdk.internal.model.CatalogId
import pro.lanvario.sdk.internal.wall.TypedWallItem
import pro.lanvario.sdk.internal.wall.WritableRoomWall

/**
 * Keeps only Tutorial-typed items and pairs each with its unwrapped payload; the cast in map
 * cannot fail because the filter has already run.
 */
internal fun Observable<WallItem>.filterTutorials(): Observable<TypedWallItem<WallItem, Tutorial>> =
    filter { it.type is WallItem.Type.Tutorial }
        .map { TypedWallItem(it, (it.type as WallItem.Type.Tutorial).value) }

internal fun Observable<WallItem>.filterTutorialState(): Observable<TypedWallItem<WallItem, TutorialState>> =
    filter { it.type is WallItem.Type.TutorialState }
        .map { TypedWallItem(it, (it.type as WallItem.Type.TutorialState).value) }

/**
 * There is one state id per tutorial, so addOrUpdate replaces the previous state; for tutorial
 * "t1" the id is "tutorial:t1:state".
 */
internal fun WritableRoomWall.updateTutorialState(state: TutorialState) {
    addOrUpdate(wallItemBuilder("tutorial:${state.tutorialId}:state").copy(
        type = WallItem.Type.TutorialState(state)
    ))
}

/**
 * Each string is added under "tutorial:<tutorialId>:string:<stringId>", the same id
 * removeTutorialStrings builds, so removal only matches when given the same tutorial.
 */
internal fun WritableRoomWall.addTutorialStrings(tutorial: Tutorial) {
    tutorial.strings.forEach { string ->
        add(wallItemBuilder(getRoomStringId(tutorial.id, string)).copy(
            type = WallItem.Type.RoomString(string)
        ))
    }
}

internal fun WritableRoomWall.removeTutorialStrings(tutorial: Tutorial) {
    tutorial.strings.forEach { string ->
        remove(getRoomStringId(tutorial.id, string))
    }
}

/**
 * Catalog items follow the same id scheme as strings, with "catalog" in place of "string", and
 * pair with removeTutorialCatalog.
 */
internal fun WritableRoomWall.addTutorialCatalog(tutorial: Tutorial) {
    tutorial.catalog.forEach { catalogItem ->
        add(wallItemBuilder(getCatalogWallItemId(tutorial.id, catalogItem)).copy(
            type = WallItem.Type.CatalogItem(catalogItem)
        ))
    }
}

internal fun WritableRoomWall.removeTutorialCatalog(tutorial: Tutorial) {
    tutorial.catalog.forEach { catalogItem ->
        remove(getCatalogWallItemId(tutorial.id, catalogItem))
    }
}

internal fun WritableRoomWall.addOrUpdateTutorialElementGroup(
    tutorial: Tutorial,
    step: Step?,
    anchorId: AnchorId,
    elements: List<ElementPresentation>
) {
    // An empty list writes nothing and leaves any existing group for this scope and anchor
    // untouched.
    if (elements.isEmpty()) return

    // A non-null step gives a step-scoped group, otherwise a tutorial-wide one. The scope is part
    // of the ids, so both groups can coexist on one anchor.
    val scope = if (step != null) ElementGroupScope.STEP else ElementGroupScope.TUTORIAL

    // The group's own id omits the anchor, while the wall item id below includes it.
    val elementGroup = ElementGroup(
        id = "tutorial:${tutorial.id}:$scope",
        anchorId = anchorId.value,
        elements = elements.map { tutorial.buildElementGroupItem(it) },
        // If on-camera, don't send offset
        offset = tutorial.anchor?.offset.takeIf { anchorId != ArController.ON_CAMERA_ANCHOR_ID },
        // If on-camera, don't send focal point
        focalPoint = step?.focalPoint.takeIf { anchorId != ArController.ON_CAMERA_ANCHOR_ID }
    )

    // A later call with the same tutorial, scope and anchor replaces this group's elements rather
    // than adding a second item.
    addOrUpdate(
        wallItemBuilder(getElementGroupWallItemId(tutorial.id, scope, anchorId)).copy(
            type = WallItem.Type.ElementGroup(elementGroup)
        )
    )
}

/**
 * Removal only matches if given the scope and anchor used when the group was written.
 */
internal fun WritableRoomWall.removeTutorialElementGroup(
    tutorial: Tutorial,
    scope: ElementGroupScope,
    anchorId: AnchorId
) {
    remove(getElementGroupWallItemId(tutorial.id, scope, anchorId))
}

private fun wallItemBuilder(
    wallItemId: String,
    ownerUserId: String = "anonymous",
    ownerDeviceId: String = "anonymous"
) = WallItem(
    wallItemId,
    ownerUserId,
    ownerDeviceId,
    currentTimestamp()
)

private fun getRoomStringId(
    tutorialId: String,
    roomString: RoomString
) = "tutorial:$tutorialId:string:${roomString.id}"

private fun getCatalogWallItemId(
    tutorialId: String,
    catalogItem: CatalogItem
) = "tutorial:$tutorialId:catalog:${catalogItem.id}"

/**
 * For tutorial "t1" and anchor "a1", this gives "tutorial:t1:elementGroup:a1:" followed by the
 * scope's string form.
 */
private fun getElementGroupWallItemId(
    tutorialId: String,
    scope: ElementGroupScope,
    anchorId: AnchorId
): String =
    "tutorial:$tutorialId:elementGroup:${anchorId.value}:$scope"

internal val Tutorial.anchorId: AnchorId
    get() = AnchorId(anchor?.anchorId ?: "")

internal fun Tutorial.getTutorialElement(
    elementPresentation: ElementPresentation
): TutorialElement {
    val elementId = elementPresentation.elementId
    // The first element with a matching id wins. A miss throws before
    // addOrUpdateTutorialElementGroup writes anything.
    return elements.firstOrNull { it.element?.id == elementId }
        ?: throw UnknownTutorialElementException(elementId)
}

internal fun Tutorial.getCatalogItem(
    tutorialElement: TutorialElement
): CatalogItem {
    // A missing element or catalog id is searched like any other id and throws unless some catalog
    // entry matches it.
    val catalogId = tutorialElement.element?.catalogId.orEmpty()
    return catalog.firstOrNull { it.id == catalogId }
        ?: throw UnknownCatalogItemException(CatalogId(catalogId))
}

internal fun Tutorial.buildElementGroupItem(
    elementPresentation: ElementPresentation
): ElementGroup.ElementPresentation {
    val tutorialElement = getTutorialElement(elementPresentation)
    val presentation = tutorialElement.getPresentation(elementPresentation)

    // Merge the tutorial's top-level theme, if any, into text and pick list presentations.
    val mergedPresentation = theme?.let {
        // Only pick-list and text presentations are themed; other types, and tutorials without a
        // theme, keep the presentation as is.
        when (presentation.type) {
            is Presentation.Type.PickList -> presentation.mergePickListTheme(it)
            is Presentation.Type.Text -> presentation.mergeTextTheme(it)
            else -> presentation
        }
    } ?: presentation

    // The group entry pairs the resolved element with the possibly themed presentation.
    return ElementGroup.ElementPresentation(tutorialElement.element, mergedPresentation)
}

private fun TutorialElement.getPresentation(
    elementPresentation: ElementPresentation
): Presentation {
    val presentationId = elementPresentation.presentationId
    // Presentation ids are looked up only within this element's own presentations.
    return presentations.firstOrNull { it.id == presentationId }
        ?: throw UnknownPresentationException(presentationId)
}

internal fun Presentation.mergeTextTheme(tutorialTheme: TutorialTheme): Presentation {
    val (textTheme, text) = tutorialTheme.text to this.text
    return if (textTheme != null && text != null) {
        // pbandk's plus merges the presentation's own override onto the tutorial's style, so
        // fields the override sets win, and a null override keeps the theme's style.
        val viewStyle = textTheme.viewStyle + text.themeOverride?.viewStyle
        val titleStyle = textTheme.titleStyle + text.themeOverride?.titleStyle
        val contentStyle = textTheme.contentStyle + text.themeOverride?.contentStyle
        // The new override copies the whole tutorial text theme, so any fields besides the three
        // styles come from the tutorial, not from the old override.
        copy(
            type = Presentation.Type.Text(
                text.copy(
                    themeOverride = textTheme.copy(
                        viewStyle = viewStyle,
                        titleStyle = titleStyle,
                        contentStyle = contentStyle
                    )
                )
            )
        )
    } else {
        this
    }
}

internal fun Presentation.mergePickListTheme(tutorialTheme: TutorialTheme): Presentation {
    val (pickListTheme, pickList) = tutorialTheme.pickList to this.pickList
    // As with text, merging needs both the tutorial's pick-list theme and a pick-list payload;
    // otherwise the presentation is returned unchanged.
    return if (pickListTheme != null && pickList != null) {
        val optionTextStyle = pickListTheme.optionTextStyle + pickList.themeOverride?.optionTextStyle
        val optionViewStyle = pickListTheme.optionViewStyle + pickList.themeOverride?.optionViewStyle
        // Only the option text and view styles are merged; other pick-list theme fields come from
        // the tutorial theme.
        copy(
            type = Presentation.Type.PickList(
                pickList.copy(
                    themeOverride = pickListTheme.copy(
                        optionViewStyle = optionViewStyle,
                        optionTextStyle = optionTextStyle
                    )
                )
            )
        )
    } else {
        this
    }
}
