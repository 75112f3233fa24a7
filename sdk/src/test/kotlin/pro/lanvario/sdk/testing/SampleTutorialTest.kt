package pro.lanvario.sdk.testing

import org.junit.Assert.assertEquals
import org.junit.Test
import pbandk.decodeFromByteArray
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.model.proto.Destination
import pro.lanvario.model.proto.Tutorial

class SampleTutorialTest {
    @Test
    fun `the sample tutorial decodes from its bytes as built`() {
        val decoded = Tutorial.decodeFromByteArray(SampleTutorial.bytes)

        assertEquals(SampleTutorial.tutorial, decoded)
        assertEquals(true, decoded.anchor?.trackable?.type is TrackableDefinition.Type.Static)
        assertEquals(SampleTutorial.STEP_1, (decoded.start?.type as Destination.Type.Step).value.stepId)
        val lastNext = decoded.steps[1].transitions.single().next
        assertEquals(SampleTutorial.EXIT_CODE, (lastNext?.destination?.type as Destination.Type.Exit).value.exitCode)
    }
}
