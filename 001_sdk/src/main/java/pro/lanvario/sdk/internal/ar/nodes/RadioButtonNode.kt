/*
 * Model node for the radiobtn raw resource, added to every pick list option.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build
import androidx.annotation.RequiresApi
import pro.lanvario.sdk.R

@RequiresApi(Build.VERSION_CODES.N)
internal class RadioButtonNode : ModelRenderableNode(R.raw.radiobtn)
