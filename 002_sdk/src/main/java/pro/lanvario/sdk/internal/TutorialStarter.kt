/*
 * Hands the tutorials given at construction to a room controller, which adds and starts them.
 */
package pro.lanvario.sdk.internal

import pro.lanvario.model.proto.Tutorial

internal class TutorialStarter(
    private val parsedTutorials: List<Tutorial>
) : (RoomController) -> Unit {
    override fun invoke(roomController: RoomController) {
        roomController.addAndStartTutorials(parsedTutorials)
    }
}
