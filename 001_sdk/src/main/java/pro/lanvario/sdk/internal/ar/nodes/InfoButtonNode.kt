/*
 * Declares a node type built from the raw resource infobtn4.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import androidx.annotation.RequiresApi
import pro.lanvario.sdk.R

@RequiresApi(Build.VERSION_CODES.N)
internal class InfoButtonNode : ModelRenderableNode(R.raw.infobtn4)
