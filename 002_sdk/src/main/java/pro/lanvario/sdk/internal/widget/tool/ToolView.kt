package pro.lanvario.sdk.internal.widget.tool

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import pro.lanvario.sdk.databinding.ToolViewBinding
import pro.lanvario.sdk.internal.SessionConfig
import pro.lanvario.sdk.internal.tool.ToolModel

/**
 * One tool of the tool strip, bound to its model through R.layout.tool_view. A tap hands the
 * model's tool to the click handler.
 */
@SuppressLint("ViewConstructor")
internal class ToolView(
    context: Context,
    model: ToolModel,
    clickHandler: ToolViewClickHandler
) : FrameLayout(context) {
    private val binding = ToolViewBinding.inflate(LayoutInflater.from(context), this, true)

    val tool: SessionConfig.Tool = model.tool

    init {
        binding.toolModel = model
        binding.clickHandler = clickHandler
        binding.executePendingBindings()
    }

    fun setToolSelected(selected: Boolean) {
        binding.toolModel = binding.toolModel?.copy(selected = selected)
        binding.executePendingBindings()
    }
}
