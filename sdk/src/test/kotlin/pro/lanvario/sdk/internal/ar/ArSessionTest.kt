/*
 * Drives the AR screen inside a Robolectric activity. openRoom logs in, opens a Koin ROOM scope
 * declaring the room sid and token, and prepares the RoomController and remote controller. It then
 * marks the room as set up, connects a second TwilioMediaRoom on "RM1" as the other participant,
 * and adds an ArFragment. Tests either send touches to the fragment's toolView and read what the
 * other side decodes from its data tracks, or write items to the scope's RoomWall and wait for
 * wall answers, scene nodes or session config. roomScope is set only by openRoom, so every test
 * calls it first. waitRendering moves the main looper's clock on while polling, so scene frames
 * render.
 */
package pro.lanvario.sdk.internal.ar

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import android.app.job.JobScheduler
import org.junit.After
import pro.lanvario.sdk.internal.upload.UploadManagerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.scope.Scope
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration
import pbandk.decodeFromByteArray
import pro.lanvario.commons.model.proto.Pose
import pro.lanvario.commons.model.proto.room.ar.AnchorTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.CameraTrackingStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableDefinition
import pro.lanvario.commons.model.proto.room.ar.TrackableScanningStatus
import pro.lanvario.commons.model.proto.room.ar.TrackableType
import pro.lanvario.model.proto.Arrow
import pro.lanvario.model.proto.CatalogItem
import pro.lanvario.model.proto.DataTrackMessage
import pro.lanvario.model.proto.Element
import pro.lanvario.model.proto.LaserUpdate
import pbandk.encodeToByteArray
import java.nio.ByteBuffer
import android.view.View
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.widget.CircleView
import pro.lanvario.model.proto.ElementGroup
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.internal.wall.RoomWall
import pro.lanvario.sdk.internal.model.ElementId
import pro.lanvario.ar.sceneform.HitTestResult
import pro.lanvario.model.proto.ToolEventType
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.LanvarioImpl
import pro.lanvario.sdk.internal.RoomController
import pro.lanvario.sdk.internal.SessionConfig
import pro.lanvario.sdk.internal.ar.ui.ArFragment
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.di.StringValue
import pro.lanvario.sdk.internal.model.RoomSetupState
import pro.lanvario.sdk.internal.remotestreem.twilio.TwilioMediaRoom
import pro.lanvario.sdk.internal.widget.tool.ToolsAndButtonsView
import pro.lanvario.sdk.internal.widget.tool.ToolView
import pro.lanvario.sdk.internal.widget.LineViewGroup
import pro.lanvario.sdk.internal.ar.nodes.LabelTextNode
import pro.lanvario.sdk.internal.ar.nodes.MeasureNode
import pro.lanvario.commons.model.proto.Point
import pro.lanvario.model.proto.DrawUpdate
import pro.lanvario.model.proto.Measure
import pro.lanvario.model.proto.Presentation
import android.view.ViewGroup
import android.widget.TextView
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.rendering.ViewRenderable
import pro.lanvario.sdk.testing.SdkTest
import com.google.ar.core.Config

/**
 * The AR world of a session: the SDK's ROOM scope (as LanvarioImpl opens it for a room) with the
 * ArFragment in an activity, and the other participant as a second Twilio room on the same sid.
 */
@RunWith(RobolectricTestRunner::class)
internal class ArSessionTest : SdkTest(), LanvarioKoinComponent {
    /**
     * Assigned only in openRoom; reading it earlier throws.
     */
    private lateinit var roomScope: Scope
    /**
     * The other participant uses the same room sid as the scope declares, with its own token.
     */
    private val other = TwilioMediaRoom(application, "RM1", "token-other")
    /**
     * switchMap follows only the latest remote data track's messages. Each buffer is copied from
     * its position to its limit and decoded as a DataTrackMessage. The test observer keeps the
     * messages in arrival order.
     */
    private val otherMessages = other.trackProvider.remoteDataTracks.switchMap { it.messages }
        .map { buffer -> DataTrackMessage.decodeFromByteArray(ByteArray(buffer.remaining()).also { buffer.get(it) }) }
        .test()

    @After
    fun leave() = other.disconnect()

    /** Logs in, opens the ROOM scope with a call and shows the ArFragment. */
    private fun openRoom(sessionConfig: SessionConfig): Pair<RoomController, ArFragment> {
        // The login result is not checked here.
        loginWithUserId("ext-1")
        // The scope's id and qualifier are both the ROOM value, as LanvarioImpl's room scope uses.
        roomScope = getKoin().createScope(
            pro.lanvario.sdk.internal.di.Scope.ROOM.name, pro.lanvario.sdk.internal.di.Scope.ROOM
        ).apply {
            // override = true lets these declarations replace any value already declared for the
            // same qualifier.
            declare("RM1", StringValue.ROOM_SID, override = true)
            declare("token-1", StringValue.TWILIO_ACCESS_TOKEN, override = true)
        }
        // The RoomController comes from the scope, so it is built with the room sid and token
        // declared above.
        val roomController = roomScope.get<RoomController>()
        roomController.setLocalParticipantSessionConfig(sessionConfig)
        roomController.getOrCreateRemoteLanvarioController()
        (lanvario as LanvarioImpl).sessionController.updateRoomSetupState(RoomSetupState.Setup)
        // The other participant connects only after the local room controller is set up.
        other.connect()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ArFragment()
        // commitNow adds the fragment synchronously, so its view exists when this returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // openRoom returns only after the fragment has a tool delegate, so the touches that tests
        // send have one to reach.
        waitUntil { fragment.toolDelegate != null }
        return roomController to fragment
    }

    /** Waits while the main looper's clock runs on, so the scene view renders its frames. */
    private fun waitRendering(condition: () -> Boolean) = waitUntil {
        // Each poll advances the main looper's clock by 40 ms and runs the tasks that become due
        // before checking the condition.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        condition()
    }

    private fun touch(view: FrameLayout, action: Int, x: Float, y: Float) {
        // Both the down time and the event time are the current uptime, with no meta state set.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /** Chooses the tool in the tool bar as a user does: the tools button, then the tool's view. */
    private fun chooseTool(fragment: ArFragment, tool: SessionConfig.Tool) {
        val view = fragment.requireView()
        // Finds the tool bar among toolView's direct children. single throws if there is none or
        // more than one.
        val bar = view.findViewById<FrameLayout>(R.id.toolView).let { v -> (0 until v.childCount).map(v::getChildAt) }
            .filterIsInstance<ToolsAndButtonsView>().single()
        // Opens the tool list. The tool views are then read from tools_layout.
        view.findViewById<View>(R.id.btn_tools).performClick()
        val tools = view.findViewById<ViewGroup>(R.id.tools_layout)
        // Clicking waits until tools are listed and the bar has stopped animating. Then the first
        // child of the single ToolView for the wanted tool is clicked, and single throws on zero
        // or several matches.
        waitRendering { tools.childCount > 0 && !bar.isAnimating }
        (0 until tools.childCount).map { tools.getChildAt(it) as ToolView }.single { it.tool == tool }.getChildAt(0).performClick()
    }

    @Test
    fun `a pro's laser touches on the video reach the other participant`() {
        // ONSITE_PRO gives this side the tool bar and the laser, with no tool chosen.
        val (_, fragment) = openRoom(SessionConfig.ONSITE_PRO)
        val toolView = fragment.requireView().findViewById<FrameLayout>(R.id.toolView)
        // The tool bar must be among toolView's children before any touch is sent.
        assertTrue((0 until toolView.childCount).any { toolView.getChildAt(it) is ToolsAndButtonsView })

        // The touch goes down and up at the centre of the video area.
        touch(toolView, MotionEvent.ACTION_DOWN, toolView.width / 2f, toolView.height / 2f)
        touch(toolView, MotionEvent.ACTION_UP, toolView.width / 2f, toolView.height / 2f)
        waitUntil { otherMessages.values().count { it.laserUpdate != null } >= 2 }
        val laser = otherMessages.values().mapNotNull { it.laserUpdate }
        // The down touch sends MOVE and the up touch sends HIDE. x is 50 % of the width, within 1
        // point.
        assertEquals(listOf(ToolEventType.MOVE, ToolEventType.HIDE), laser.map { it.eventType })
        assertEquals(50f, laser.first().xPercent, 1f)
    }

    @Test
    fun `quick draw chosen in the tool bar sends the pro's strokes to the other participant`() {
        val (_, fragment) = openRoom(SessionConfig.ONSITE_PRO)
        chooseTool(fragment, SessionConfig.Tool.QUICKDRAW)
        val toolView = fragment.requireView().findViewById<FrameLayout>(R.id.toolView)
        // Down at a quarter of the width, a move to the half, then up. This gives MOVE at about 25
        // %, MOVE at about 50 %, then HIDE, so the first x is smaller than the second.
        touch(toolView, MotionEvent.ACTION_DOWN, toolView.width / 4f, toolView.height / 2f)
        touch(toolView, MotionEvent.ACTION_MOVE, toolView.width / 2f, toolView.height / 2f)
        touch(toolView, MotionEvent.ACTION_UP, toolView.width / 2f, toolView.height / 2f)
        waitUntil { otherMessages.values().count { it.drawUpdate != null } >= 3 }
        val draw = otherMessages.values().mapNotNull { it.drawUpdate }
        assertEquals(listOf(ToolEventType.MOVE, ToolEventType.MOVE, ToolEventType.HIDE), draw.map { it.eventType })
        assertTrue(draw[0].xPercent < draw[1].xPercent)
        assertTrue(otherMessages.values().none { it.laserUpdate != null })
    }

    @Test
    fun `an arrow chosen in the tool bar is placed in the AR world where the pro taps`() {
        val (_, fragment) = openRoom(SessionConfig.ONSITE_PRO)
        // The wall comes from the same ROOM scope the fragment uses.
        val wall = roomScope.get<RoomWall>()
        // The test observer records the items already on the wall and every item added later.
        val items = wall.currentAndFutureItems.test()
        // Feature points, which a tap is hit-tested against, are collected while a scan for them is requested
        val featurePoints = roomScope.get<ArController>().featurePointUpdates.test()
        wall.add(WallItem(id = "scan-fp", type = WallItem.Type.ArScanningRequest(WallItem.ArScanningRequest(
            trackableDefinition = TrackableDefinition(TrackableDefinition.Type.FeaturePoint(TrackableDefinition.FeaturePoint()))
        ))))
        chooseTool(fragment, SessionConfig.Tool.ARROW)
        // At least one feature point update must exist before the tap, so the tap has points to
        // hit.
        waitRendering { featurePoints.valueCount() > 0 }
        val toolView = fragment.requireView().findViewById<FrameLayout>(R.id.toolView)
        touch(toolView, MotionEvent.ACTION_DOWN, toolView.width / 2f, toolView.height / 2f)
        touch(toolView, MotionEvent.ACTION_UP, toolView.width / 2f, toolView.height / 2f)
        // The arrow's anchor request, catalog item and element group are written, and the arrow is rendered
        waitRendering { fragment.arSceneView.scene.findByName("__LANVARIO_ARROW_ELEMENT__") != null }
        // The tap must produce exactly one anchor request.
        val anchor = items.values().mapNotNull { (it.type as? WallItem.Type.ArAnchorRequest)?.value }.single()
        assertTrue(anchor.anchorId.startsWith("standardArrowAnchorId:"))
        assertEquals(TrackableType.FEATURE_POINT, anchor.trackableType)
        // Exactly one element group is written, and it hangs on the tapped anchor's id.
        assertEquals(anchor.anchorId, items.values().mapNotNull { (it.type as? WallItem.Type.ElementGroup)?.value }.single().anchorId)
    }

    @Test
    fun `the other participant's laser dot and quick-draw strokes show on a customer's video, the dot hides after 3 s without updates`() {
        // ONSITE_CUSTOMER shows the other participant's laser dot and strokes instead of a tool
        // bar.
        val (_, fragment) = openRoom(SessionConfig.ONSITE_CUSTOMER)
        // The orientation that the call controls report
        (lanvario as LanvarioImpl).sessionController.updateOrientationValue(Orientation.PORTRAIT)
        val toolView = fragment.requireView().findViewById<FrameLayout>(R.id.toolView)
        // The laser dot is the single CircleView among toolView's children, and the strokes are
        // the single LineViewGroup.
        val dot = (0 until toolView.childCount).map { toolView.getChildAt(it) }.single { it is CircleView }
        val lines = (0 until toolView.childCount).map { toolView.getChildAt(it) }.filterIsInstance<LineViewGroup>().single()
        val data = other.trackProvider.publishDataTrack()
        // A fixed 600 ms pause comes between publishing the data track and the first send on it.
        Thread.sleep(600)
        // A laser MOVE at 50 % by 50 %.
        data.send(ByteBuffer.wrap(DataTrackMessage(DataTrackMessage.Type.LaserUpdate(LaserUpdate(50f, 50f, ToolEventType.MOVE))).encodeToByteArray()))
        // Two quick-draw MOVE points at 50 % height, at 30 % and then 60 % of the width.
        listOf(30f, 60f).forEach {
            data.send(ByteBuffer.wrap(DataTrackMessage(DataTrackMessage.Type.DrawUpdate(DrawUpdate(it, 50f, ToolEventType.MOVE))).encodeToByteArray()))
        }
        // Two points make one stroke
        waitRendering { dot.visibility == View.VISIBLE && lines.childCount == 1 }
        // Moving the clock 40 ms per poll reaches the 3 s limit after about 75 polls without
        // further laser updates.
        waitRendering { dot.visibility == View.INVISIBLE }
    }

    @Test
    fun `the AR world is shared - session status, scanning and anchor answers, element groups (arrow, measure) as nodes, taps`() {
        val (_, fragment) = openRoom(SessionConfig.ONSITE_CUSTOMER)
        val wall = roomScope.get<RoomWall>()
        val items = wall.currentAndFutureItems.test()
        // A wall item reporting NORMAL camera tracking must appear, and then an ArSource item is
        // expected to be on the wall as well.
        waitRendering { items.values().any { it.arSessionStatus?.cameraTrackingStatus == CameraTrackingStatus.NORMAL } }
        assertTrue(items.values().any { it.type is WallItem.Type.ArSource })

        // Requests a scan for horizontal planes.
        wall.add(WallItem(id = "scan-1", type = WallItem.Type.ArScanningRequest(WallItem.ArScanningRequest(
            trackableDefinition = TrackableDefinition(TrackableDefinition.Type.Plane(TrackableDefinition.Plane(horizontal = true)))
        ))))
        // Requests a STATIC anchor one metre ahead on -z with the identity rotation (0, 0, 0, 1).
        wall.add(WallItem(id = "anchor-1", type = WallItem.Type.ArAnchorRequest(WallItem.ArAnchorRequest(
            anchorId = "an-1", trackableType = TrackableType.STATIC,
            requestedPose = Pose(listOf(0f, 0f, -1f), listOf(0f, 0f, 0f, 1f))
        ))))
        // Both answers are needed: scan-1 is SCANNING and an-1 tracks NORMAL.
        waitRendering {
            items.values().any { (it.type as? WallItem.Type.ArScanningStatus)?.value?.let { s -> s.inResponseToWallItemId == "scan-1" && s.status == TrackableScanningStatus.SCANNING } == true } &&
                items.values().any { (it.type as? WallItem.Type.ArAnchorStatus)?.value?.let { s -> s.anchorId == "an-1" && s.trackingStatus == AnchorTrackingStatus.NORMAL } == true }
        }

        // The arrow catalog item must be on the wall for eg-1's element el-1, which refers to it
        // by "cat-arrow".
        wall.add(WallItem(id = "cat-arrow", type = WallItem.Type.CatalogItem(CatalogItem(id = "cat-arrow", type = CatalogItem.Type.Arrow(Arrow.Item())))))
        wall.add(WallItem(id = "eg-1", type = WallItem.Type.ElementGroup(ElementGroup(
            id = "eg-1", anchorId = "an-1", elements = listOf(ElementGroup.ElementPresentation(Element("el-1", "cat-arrow")))
        ))))
        val scene = fragment.arSceneView.scene
        // A measure of two points: both ends, the bar between them and the distance label
        wall.add(WallItem(id = "cat-measure", type = WallItem.Type.CatalogItem(CatalogItem(id = "cat-measure", type = CatalogItem.Type.Measure(Measure.Item())))))
        // The measure point (0.3, 0.4, 0) lies √(0.09 + 0.16) = 0.5 m from the anchor's origin,
        // which matches the "50 cm" the label is checked for.
        wall.add(WallItem(id = "eg-2", type = WallItem.Type.ElementGroup(ElementGroup(
            id = "eg-2", anchorId = "an-1", elements = listOf(ElementGroup.ElementPresentation(Element("el-2", "cat-measure"),
                Presentation(type = Presentation.Type.Measure(Measure.Presentation(Point(0.3f, 0.4f, 0f))))))
        ))))
        // Scene nodes are found by element id, so "el-1" is the arrow and "el-2" is the measure.
        waitRendering { scene.findByName("el-1") != null && (scene.findByName("el-2") as? MeasureNode)?.children?.size == 4 }
        // The measure must have exactly one LabelTextNode child.
        val label = scene.findByName("el-2")!!.children.filterIsInstance<LabelTextNode>().single() as Node
        waitRendering { ((label.renderable as? ViewRenderable)?.view as? TextView)?.text == "50 cm" }
        // Taps are recorded only from here on.
        val taps = roomScope.get<ArController>().elementTaps.test()
        // The hit result's node is set to the arrow node directly, with an UP event at (0, 0).
        // Exactly one tap for ElementId "el-1" must be reported.
        fragment.onTap(HitTestResult().apply { node = scene.findByName("el-1") },
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertEquals(ElementId("el-1"), taps.values().single())

        // Removing the element group from the wall must take its arrow node out of the scene.
        wall.remove("eg-1")
        waitRendering { scene.findByName("el-1") == null }
    }
    @Test
    fun `a second plane scanning request of another alignment adds its plane finding mode to the session's`() {
        val (_, fragment) = openRoom(SessionConfig.ONSITE_CUSTOMER)
        val wall = roomScope.get<RoomWall>()
        val items = wall.currentAndFutureItems.test()
        // The session must be tracking before the scan requests are added.
        waitRendering { items.values().any { it.arSessionStatus?.cameraTrackingStatus == CameraTrackingStatus.NORMAL } }

        // The horizontal request is added first. The vertical one is added only after the first
        // has an answer, so the second joins a mode already set.
        listOf("scan-h" to TrackableDefinition.Plane(horizontal = true), "scan-v" to TrackableDefinition.Plane(vertical = true)).forEach { (id, plane) ->
            wall.add(WallItem(id = id, type = WallItem.Type.ArScanningRequest(WallItem.ArScanningRequest(
                trackableDefinition = TrackableDefinition(TrackableDefinition.Type.Plane(plane))
            ))))
            waitRendering { items.values().any { (it.type as? WallItem.Type.ArScanningStatus)?.value?.inResponseToWallItemId == id } }
        }

        // Horizontal plus vertical gives HORIZONTAL_AND_VERTICAL on the running session's config.
        assertEquals(Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL, fragment.arSceneView.session!!.config.planeFindingMode)
    }

    @Test
    fun `a pro's streemshot request is taken from the next AR frame, uploaded to the wall and shown in the gallery`() {
        // ONSITE_PRO shows the streemshot button.
        val (_, fragment) = openRoom(SessionConfig.ONSITE_PRO)
        val items = roomScope.get<RoomWall>().currentAndFutureItems.test()
        val button = fragment.requireView().findViewById<View>(R.id.btn_streemshot)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        val jobs = application.getSystemService(JobScheduler::class.java)
        // The streemshot and the revision of the rendered scene
        waitRendering { jobs.allPendingJobs.count { it.extras.getString(UploadManagerService.QUEUED_FILE_ID) != null } == 2 }
        // The click writes exactly one StreemshotRequest to the wall.
        val request = items.values().single { it.type is WallItem.Type.StreemshotRequest }
        // Each queued-file job is run on a newly built and bound service, with its own extras.
        jobs.allPendingJobs.filter { it.extras.getString(UploadManagerService.QUEUED_FILE_ID) != null }.forEach {
            runJob(Robolectric.buildService(UploadManagerService::class.java).create().bind().get(), it.id, it.extras)
        }
        waitUntil { items.values().any { it.streemshot?.inResponseToWallItemId == request.id } }
        val streemshot = items.values().single { it.streemshot != null }
        // The streemshot's wall item id is the streemshotId from the request.
        assertEquals((request.type as WallItem.Type.StreemshotRequest).value.streemshotId, streemshot.id)
        assertTrue(streemshot.streemshot!!.storageUrl.startsWith(backend.baseUrl + "/storage/"))

        val gallery = fragment.requireView().findViewById<View>(R.id.streemshot_gallery_button_view)
        // The gallery button appears only after the streemshot is on the wall, and a download
        // signed URL must have been requested by then.
        waitUntil { gallery.visibility == View.VISIBLE }
        assertTrue("POST /v1/downloads/signed-url" in backend.inspect { requests })
    }
}
