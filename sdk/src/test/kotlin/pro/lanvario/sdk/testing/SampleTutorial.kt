package pro.lanvario.sdk.testing

import pbandk.encodeToByteArray
import pro.lanvario.commons.model.proto.Transform
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.Arrow
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.Destination
import pro.lanvario.model.proto.Element
import pro.lanvario.model.proto.ElementPresentation
import pro.lanvario.model.proto.Presentation
import pro.lanvario.model.proto.RoomString
import pro.lanvario.model.proto.Step
import pro.lanvario.model.proto.Transition
import pro.lanvario.model.proto.Tutorial
import pro.lanvario.model.proto.TutorialAnchor
import pro.lanvario.model.proto.TutorialElement

/**
 * A small tutorial of this project's own making, for the tests and the example: a static scanning
 * anchor, then two steps, then an exit destination. Step 1 shows an arrow ([ELEMENT_ID]) on the anchor;
 * tapping it also leads to step 2.
 *
 * Open it through the public API with its encoded bytes:
 * `lanvario.openTutorial(activity, listOf(SampleTutorial.bytes), errorCallback)`.
 * The room then shows the static scanning screen; its button (or an ArAnchorStatus NORMAL for
 * [ANCHOR_ID]) leads to [STEP_1], Next to [STEP_2], and Next there exits the room with [EXIT_CODE]
 * (what `Lanvario.getExitCode` returns).
 */
object SampleTutorial {
    const val ID = "sample-tutorial"
    const val ANCHOR_ID = "sample-tutorial-anchor"
    const val STEP_1 = "sample-step-1"
    const val STEP_2 = "sample-step-2"
    const val EXIT_CODE = "sample:tutorial:finished"
    const val ELEMENT_ID = "sample-arrow"

    val tutorial: Tutorial = Tutorial(
        id = ID,
        anchor = TutorialAnchor(
            anchorId = ANCHOR_ID,
            trackable = TrackableDefinition(
                type = TrackableDefinition.Type.Static(
                    TrackableDefinition.Static(
                        // One metre in front of where the session started, unrotated.
                        transform = Transform(
                            position = listOf(0f, 0f, -1f),
                            rotation = listOf(0f, 0f, 0f, 1f),
                            scale = listOf(1f)
                        )
                    )
                )
            ),
            instructions = TutorialAnchor.Instructions(textId = "anchor-instructions")
        ),
        start = stepDestination(STEP_1),
        steps = listOf(
            Step(
                id = STEP_1,
                titleId = "step-1-title",
                descriptionId = "step-1-description",
                statusTextId = "step-1-status",
                elements = listOf(ElementPresentation(elementId = ELEMENT_ID, presentationId = "arrow-down")),
                transitions = listOf(
                    next("Next", stepDestination(STEP_2)),
                    Transition(type = Transition.Type.ElementTap(Transition.ElementTap(ELEMENT_ID, stepDestination(STEP_2))))
                )
            ),
            Step(
                id = STEP_2,
                titleId = "step-2-title",
                descriptionId = "step-2-description",
                statusTextId = "step-2-status",
                transitions = listOf(
                    next("Done", Destination(type = Destination.Type.Exit(Destination.Exit(exitCode = EXIT_CODE))))
                )
            )
        ),
        elements = listOf(
            TutorialElement(
                element = Element(id = ELEMENT_ID, catalogId = "arrow"),
                presentations = listOf(Presentation(id = "arrow-down", type = Presentation.Type.Arrow(Arrow.Presentation())))
            )
        ),
        catalog = listOf(CatalogItem(id = "arrow", type = CatalogItem.Type.Arrow(Arrow.Item()))),
        strings = listOf(
            RoomString(id = "anchor-instructions", content = "Point the camera at the work area"),
            RoomString(id = "step-1-title", content = "Open the cover"),
            RoomString(id = "step-1-description", content = "Loosen the two screws and lift the cover off."),
            RoomString(id = "step-1-status", content = "Step 1 of 2"),
            RoomString(id = "step-2-title", content = "Check the filter"),
            RoomString(id = "step-2-description", content = "Pull the filter out and look for dust."),
            RoomString(id = "step-2-status", content = "Step 2 of 2")
        )
    )

    /** The tutorial encoded as the SDK reads it (binary protobuf, pbandk). */
    val bytes: ByteArray
        get() = tutorial.encodeToByteArray()

    private fun stepDestination(stepId: String) =
        Destination(type = Destination.Type.Step(Destination.Step(stepId = stepId)))

    private fun next(text: String, destination: Destination) =
        Transition(type = Transition.Type.Next(Transition.Next(text = text, destination = destination)))
}
