/*
 * Builds a small axis marker: three colored cylinders, red for X, green for Y and blue for Z, each
 * 0.10 long with radius 0.01. Each material is made asynchronously, and its cylinder is added as a
 * child only when that material is ready. Each cylinder is centered half its length along its
 * axis, so it starts at the parent's origin.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.math.Quaternion
import pro.lanvario.ar.sceneform.math.Vector3
import pro.lanvario.ar.sceneform.rendering.Color
import pro.lanvario.ar.sceneform.rendering.MaterialFactory
import pro.lanvario.ar.sceneform.rendering.ShapeFactory

/**
 * Shows RGB axes at the origin of its parent's coordinate system.
 */
@RequiresApi(Build.VERSION_CODES.N)
public class OriginNode(context: Context) : Node() {
    init {
        // The three futures can complete in any order; if one completes exceptionally, thenAccept
        // is skipped and that axis is never added, with no error reported.
        MaterialFactory.makeOpaqueWithColor(context, Color(android.graphics.Color.RED))
                .thenAccept { material ->
                    val node = Node()
                    // 0.05 is half the 0.10 height, so the cylinder spans 0 to 0.10 along X.
                    node.localPosition = Vector3(0.05f, 0.0f, 0.0f)
                    // A 90° turn about Z lays the cylinder, which is built upright along Y, onto
                    // the X axis.
                    node.localRotation = Quaternion.eulerAngles(Vector3(0.0f, 0.0f, 90.0f))
                    node.localScale = Vector3(1.0f, 1.0f, 1.0f)
                    // Radius 0.01, height 0.10, centered on the child node's own origin.
                    node.renderable = ShapeFactory.makeCylinder(0.01F, 0.10F, Vector3(0f, 0f, 0f), material)
                    addChild(node)
                }

        MaterialFactory.makeOpaqueWithColor(context, Color(android.graphics.Color.GREEN))
                .thenAccept { material ->
                    val node = Node()
                    node.localPosition = Vector3(0.0f, 0.05f, 0.0f)
                    // No rotation is needed because the cylinder already lies along Y.
                    node.localRotation = Quaternion.eulerAngles(Vector3(0.0f, 0.0f, 0.0f))
                    node.localScale = Vector3(1.0f, 1.0f, 1.0f)
                    node.renderable = ShapeFactory.makeCylinder(0.01F, 0.10F, Vector3(0f, 0f, 0f), material)
                    addChild(node)
                }

        MaterialFactory.makeOpaqueWithColor(context, Color(android.graphics.Color.BLUE))
                .thenAccept { material ->
                    val node = Node()
                    node.localPosition = Vector3(0.0f, 0.0f, 0.05f)
                    // A 90° turn about X tips the upright cylinder onto the Z axis.
                    node.localRotation = Quaternion.eulerAngles(Vector3(90.0f, 0.0f, 0.0f))
                    node.localScale = Vector3(1.0f, 1.0f, 1.0f)
                    node.renderable = ShapeFactory.makeCylinder(0.01F, 0.10F, Vector3(0f, 0f, 0f), material)
                    addChild(node)
                }
    }
}
