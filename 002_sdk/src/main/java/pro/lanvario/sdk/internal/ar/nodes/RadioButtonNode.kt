package pro.lanvario.sdk.internal.ar.nodes

import android.os.Build

import androidx.annotation.RequiresApi

import pro.lanvario.sdk.R

/**
 * Renders the R.raw.radiobtn model and needs API 24 (N) or later.
 */
@RequiresApi(Build.VERSION_CODES.N)
internal class RadioButtonNode() : ModelRenderableNode(R.raw.radiobtn)
