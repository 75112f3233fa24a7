package pro.lanvario.sdk.internal.widget.tool

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.bumptech.glide.Glide
import pro.lanvario.sdk.databinding.StreemshotGalleryButtonViewBinding

/**
 * The streemshot gallery button: a thumbnail of the newest streemshot, drawn over the one it
 * replaces.
 */
internal class StreemshotGalleryButtonView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val binding = StreemshotGalleryButtonViewBinding.inflate(LayoutInflater.from(context), this, true)

    private var latestStreemshotUrl: String? = null

    fun updateStreemshotImage(streemshotUrl: String) {
        // The previous streemshot moves to the lower image, and the newest one loads on top.
        latestStreemshotUrl?.let {
            Glide.with(this).load(it).into(binding.streemshotImageView1)
        }
        Glide.with(this).load(streemshotUrl).into(binding.streemshotImageView2)
        latestStreemshotUrl = streemshotUrl
    }
}
