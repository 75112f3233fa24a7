package pro.lanvario.sdk.internal.widget.tool

import pro.lanvario.sdk.internal.SessionConfig

/**
 * Receives the tool of a tapped ToolView (the binding's click callback).
 */
internal interface ToolViewClickHandler {
    fun onClick(tool: SessionConfig.Tool)
}
