package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import androidx.annotation.RequiresApi
import pro.lanvario.sdk.R

/**
 * Node built from the raw infobtn4 resource, passed to ModelRenderableNode.
 */
@RequiresApi(Build.VERSION_CODES.N)
internal class InfoButtonNode : ModelRenderableNode(R.raw.infobtn4)
