package pro.lanvario.sdk.internal.tool

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import pro.lanvario.sdk.internal.SessionConfig

/**
 * What one tool of the tool strip shows (ToolViewBinding reads it): the tool, its icon and label,
 * and whether it is the selected one.
 */
internal data class ToolModel(
    val tool: SessionConfig.Tool,
    @DrawableRes val iconRes: Int,
    @StringRes val labelRes: Int,
    val selected: Boolean
)
