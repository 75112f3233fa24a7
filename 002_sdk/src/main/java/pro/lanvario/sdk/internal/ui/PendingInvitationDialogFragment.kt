/*
 * Shows a full-screen dialog for a pending invitation read from the fragment arguments, and passes
 * the user's choice to accept or decline callbacks. newInstance puts the invitation in the
 * argument Bundle, but the two callbacks are kept only in fields, so an instance built without
 * newInstance has none. onCreateView binds the click handlers, then fills in the sender's name,
 * company, expiration text and avatar. When the photo cannot be loaded, the sender's first initial
 * is shown on a circle background instead. The back button and cancelling the dialog both end in
 * the decline callback.
 */
package pro.lanvario.sdk.internal.ui

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import java.util.Date
import pro.lanvario.sdk.R
import pro.lanvario.sdk.Lanvario
import pro.lanvario.sdk.databinding.PendingInvitationDialogFragmentBinding
import pro.lanvario.sdk.internal.extensions.MILLIS_PER_SECOND

class PendingInvitationDialogFragment : DialogFragment() {
    companion object {
        const val BUNDLE_ARG_LANVARIO_INVITATION = "BUNDLE_ARG_LANVARIO_INVITATION"
        fun newInstance(lanvarioInvitation: Lanvario.LanvarioInvitation,
                        acceptInvitationHandler: () -> Unit,
                        declineInvitationHandler: () -> Unit
        ) = PendingInvitationDialogFragment().apply {
            arguments = Bundle().apply {
                putSerializable(BUNDLE_ARG_LANVARIO_INVITATION, lanvarioInvitation)
            }
            this.acceptInvitationHandler = acceptInvitationHandler
            this.declineInvitationHandler = declineInvitationHandler
        }
    }
    /**
     * These fields stay null unless newInstance sets them. A missing accept handler shows an error
     * toast, while a missing decline handler is simply skipped.
     */
    private var acceptInvitationHandler: (() -> Unit)? = null
    private var declineInvitationHandler: (() -> Unit)? = null

    override fun onStart() {
        super.onStart()
        // Makes the dialog window fill the screen in both directions, together with the
        // full-screen theme below.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun getTheme(): Int {
        return R.style.FullScreenDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = PendingInvitationDialogFragmentBinding.inflate(inflater, container, false)
        binding.invitationBackBtn.setOnClickListener {
            declineInvitationHandler?.invoke()
            dismiss()
        }

        binding.acceptInvitationButton.setOnClickListener {
            // The dialog is dismissed only when an accept handler exists. Otherwise it stays open
            // and a long toast reports the error.
            acceptInvitationHandler?.let { acceptInvitationHandler ->
                acceptInvitationHandler()
                dismiss()
            } ?: Toast.makeText(context, R.string.pending_invitation_accept_error, Toast.LENGTH_LONG).show()
        }

        (arguments?.get(BUNDLE_ARG_LANVARIO_INVITATION) as? Lanvario.LanvarioInvitation)?.let { lanvarioInvitation ->
            binding.invitationFromNameTextView.text = lanvarioInvitation.fromName

            // A null company hides the text view completely instead of leaving an empty line in
            // the layout.
            lanvarioInvitation.fromCompanyName?.let {
                binding.invitationFromCompanyTextView.text = it
            } ?: run {
                binding.invitationFromCompanyTextView.visibility = View.GONE
            }

            binding.invitationExpirationTextView.text = getString(R.string.pending_invitation_expiration_format).format(
                formatExpirationString(lanvarioInvitation.expiresAt))

            try {
                Glide.with(this)
                    .load(lanvarioInvitation.fromPhotoURL)
                    .circleCrop()
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .listener(object : RequestListener<Drawable> {
                        // Returning true marks the failure as handled here, and the sender's
                        // initial is shown in place of the photo.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                            displayInitialInAvatarImageView(binding, lanvarioInvitation)
                            return true
                        }

                        // Returning true means Glide does not set the image itself, so this
                        // listener puts the loaded drawable into the view directly.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            binding.invitationFromAvatarImageView.setImageDrawable(resource)
                            return true
                        }
                    })
                    .into(binding.invitationFromAvatarImageView)
            } catch (error: Error) {
                // An Error thrown while the load is being started also falls back to the initial.
                displayInitialInAvatarImageView(binding, lanvarioInvitation)
            }
        }

        return binding.root
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // A back press or outside tap counts as declining, the same as the back button.
        declineInvitationHandler?.invoke()
    }

    /**
     * Sets state to display user's initial in the avatar image view item when the photo can't be loaded
     */
    private fun displayInitialInAvatarImageView(binding: PendingInvitationDialogFragmentBinding, lanvarioInvitation: Lanvario.LanvarioInvitation) {
        binding.invitationAvatarLayout.background = ResourcesCompat.getDrawable(resources, R.drawable.circle_avatar_bg, null)
        val userName = lanvarioInvitation.fromName
        // An empty name leaves the initial blank instead of failing on index 0.
        binding.invitationFromInitialTextView.text = if (userName.isNotEmpty()) userName[0].toString() else ""
    }

    private fun formatExpirationString(expiresAt: Date?): String {
        // convert to seconds
        expiresAt?.let {
            val now = System.currentTimeMillis()
            val duration = expiresAt.time - now
            // The extra 5 seconds lifts values just under a boundary. For example, 3,599 seconds
            // left becomes 3,604, which is 60 minutes and so 1 hour.
            val seconds = (duration / MILLIS_PER_SECOND) + 5
            val minutes = (seconds / 60).toInt()
            val hours = minutes / 60
            // Once at least one hour remains, only whole hours are shown and leftover minutes are
            // dropped. For example, 119 minutes shows as 1 hour.
            return if (hours > 0) {
                resources.getQuantityString(R.plurals.pending_expiration_hours_format, hours, hours)
            } else {
                resources.getQuantityString(R.plurals.pending_expiration_minutes_format, minutes, minutes)
            }
        }
        // A null expiration date yields an empty string, which is then inserted into the
        // expiration format.
        return ""
    }
}
