/*
 * Runs the call-control overlay for a call screen: it shows the caller's avatar pill, the button
 * panel for the current layout, the calling animation and the flash effect for streemshot
 * requests. Everything it shows comes from CallControlViewModel streams, which are subscribed in
 * onViewCreated and routed to handle* methods. handleUiStateChange compares each new UiState with
 * the last one applied, and only the parts that changed are redrawn. A MotionLayout container
 * switches between the expanded panel and the per-orientation collapsed pill scenes. Accelerometer
 * readings feed orientation values back to the view model only while the listener is registered,
 * which handleShowCallUi and the lifecycle methods control.
 */
package pro.lanvario.sdk.internal.ui

import android.annotation.SuppressLint
import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import kotlinx.android.synthetic.main.call_control_fragment.view.*
import org.koin.android.viewmodel.scope.getViewModel
import org.koin.core.parameter.parametersOf
import pro.lanvario.sdk.EdgeSwipeListener
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.RemoteCallStatus
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.displayDialog
import pro.lanvario.sdk.internal.extensions.doOnTransitionEnd
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.ui.CallControlViewModel.ButtonLayout
import pro.lanvario.sdk.internal.ui.CallControlViewModel.DialogData
import pro.lanvario.sdk.internal.ui.CallControlViewModel.UiState
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.util.calculateNewRotationDegree
import pro.lanvario.sdk.internal.util.calculateRoundedRotation
import pro.lanvario.sdk.internal.util.getSceneIdForOrientation
import pro.lanvario.sdk.internal.widget.CallControlToggle
import pro.lanvario.sdk.internal.widget.EdgeSwipeGestureListener

/**
 * Implements SensorEventListener itself, so the same instance is passed to SensorManager when
 * registering and unregistering.
 */
internal class CallControlFragment : Fragment(), SensorEventListener, LanvarioKoinComponent {
    companion object {
        private val TAG = CallControlFragment::class.java.simpleName
    }

    /**
     * Created in onCreate from the ROOM Koin scope, so it must not be read before onCreate runs.
     */
    private lateinit var viewModel: CallControlViewModel

    /**
     * The last UiState applied to the view, used as the baseline for diffing. It is null before
     * the first state arrives and is reset in onDestroyView, so the first state given to a new
     * view redraws every field.
     */
    private var currentUiState: UiState? = null

    /**
     * Lazy because requireActivity() throws until the fragment is attached. The first use happens
     * after the view exists, in the audio-routing and speaker handlers.
     */
    private val audioManager by lazy { requireActivity().getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * The shutter sound is loaded in onCreate and released in onDestroy, so it lives for the whole
     * fragment and not just one view.
     */
    private val mediaActionSound = MediaActionSound()
    /**
     * Built again for each view in setupCallAnimations. Its listener restarts it on every natural
     * end until it is cancelled.
     */
    private lateinit var callingAnimatorSet: AnimatorSet
    /**
     * The orientation whose MotionLayout scene is currently shown. onSensorChanged compares
     * readings against it, and only handleOrientationUpdate and handleShowCallUi change it.
     */
    private var currentOrientation = Orientation.PORTRAIT

    private lateinit var detector: GestureDetectorCompat
    private lateinit var sensorManager: SensorManager

    /**
     * The view model is obtained before super.onCreate, with the fragment arguments and saved
     * state passed as its Koin parameters.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val scope = getKoin().getScope(Scope.ROOM.name)

        viewModel = scope.getViewModel<CallControlViewModel>(this) {
            parametersOf(
                arguments,
                savedInstanceState
            )
        }

        // Preloads the shutter click so that playing it in handleStreemshotRequest does not wait
        // on loading.
        mediaActionSound.load(MediaActionSound.SHUTTER_CLICK)

        (activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.let {
            // Assigned only when the activity returns a SensorManager. setSensorListener relies on
            // this lateinit having been set.
            sensorManager = it
        }

        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.call_control_fragment, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Edge swipes anywhere on the root view are forwarded to the host activity, but only if
        // the activity implements EdgeSwipeListener. Otherwise the swipe is just logged.
        detector = GestureDetectorCompat(
            requireContext(),
            EdgeSwipeGestureListener(view) {
                Log.d(TAG, "Edge swipe detected!")

                (activity as? EdgeSwipeListener)?.onEdgeSwiped()
            }
        )

        // Returns the detector's result, so the touch counts as consumed only when the detector
        // handled it.
        view.setOnTouchListener { _, event -> detector.onTouchEvent(event) }

        // Must run before the uiState subscription, because setupButtonLayout calls
        // toggleCallAnimations, which reads the lateinit callingAnimatorSet.
        setupCallAnimations()

        // Every stream shares handleViewModelError, so an error on any subscription is logged and
        // passed back to the view model.
        uiSubscribe(viewModel.uiState, viewLifecycleOwner, ::handleViewModelError, ::handleUiStateChange)
        uiSubscribe(viewModel.remoteCallDuration, viewLifecycleOwner, ::handleViewModelError, ::handleRemoteCallDuration)
        // Collapses or expands without a follow-up action. The exit path calls handleShowCallUi
        // directly so it can pass one.
        uiSubscribe(viewModel.showCallUi, viewLifecycleOwner, ::handleViewModelError) { handleShowCallUi(it, null) }
        uiSubscribe(viewModel.microphoneStatus, viewLifecycleOwner, ::handleViewModelError, ::handleUpdateMicrophoneStatus)
        uiSubscribe(viewModel.cameraStatus, viewLifecycleOwner, ::handleViewModelError, ::handleUpdateCameraStatus)
        uiSubscribe(viewModel.speakerStatus, viewLifecycleOwner, ::handleViewModelError, ::handleUpdateSpeakerStatus)
        uiSubscribe(viewModel.dialogData, viewLifecycleOwner, ::handleViewModelError, ::handleDialogData)
        // The emitted value is ignored. Each emission plays one shutter sound and one flash.
        uiSubscribe(viewModel.streemshotRequest, viewLifecycleOwner, ::handleViewModelError) { handleStreemshotRequest() }
        uiSubscribe(viewModel.orientationValue, viewLifecycleOwner, ::handleViewModelError, ::handleOrientationUpdate)

        // If an initial participant was passed in the arguments, invite them.

        val request = arguments?.getParcelable<ParticipantRequestInternal>("pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST")

        // This subscription uses the fragment as lifecycle owner rather than viewLifecycleOwner,
        // and its success callback does nothing.
        request?.let {
            uiSubscribe(
                viewModel.inviteParticipant(it),
                this,
                ::handleViewModelError,
                { }
            )
            // The key is removed from the arguments after the invite, so a later view recreation
            // with the same arguments does not invite the participant again.
            arguments?.remove("pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST")
        }

        // Setup click listeners for button groups

        view.endCallButton.setOnClickListener {
            handleExitPressed()
        }

        // Click listener to swap between expanded and condensed layout

        val onClickListener = View.OnClickListener {

            // Tapping the avatar circle or the pill duration text toggles the layout. Any state
            // other than pill_expanded, including a rotated pill scene, is treated as collapsed
            // and requests the full UI.
            val currentState = view.motionCallControlContainer.currentState

            if (currentState != R.id.pill_expanded) {
                // Request to show the call control ui
                viewModel.onShowCallUi(true)
            } else {
                // Request to show the pip
                viewModel.onShowCallUi(false)
            }
        }

        view.animCircle.setOnClickListener(onClickListener)

        view.pillDurationTextView.setOnClickListener(onClickListener)

        // The back to call button starts out activated
        view.backToCallButton.isActivated = true
        // This button always requests the collapsed pill. Its activated flag tracks the camera
        // toggle, as set in setupButtonLayout.
        view.backToCallButton.setOnClickListener { viewModel.onShowCallUi(false) }
    }

    // ===========================================================================================
    // LIFECYCLE
    // ===========================================================================================

    override fun onResume() {
        super.onResume()
        // Starts orientation tracking whenever the fragment resumes. handleShowCallUi turns it off
        // again while the expanded UI is showing.
        setSensorListener(true)
    }


    override fun onPause() {
        // Hands orientation control back to the system before listening stops.
        requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        setSensorListener(false)
        super.onPause()
    }

    override fun onDestroyView() {
        // In case this view is being destroyed while/before a transition is happening, just remove
        // the listener so it doesn't get called later.
        view?.motionCallControlContainer?.setTransitionListener(null)
        // Clears the looping listener so that ending or cancelling the set later cannot restart it
        // or touch a view that no longer exists. The next view builds a fresh set.
        callingAnimatorSet.removeAllListeners()
        // Forces the next view's first UiState to be treated as entirely new.
        currentUiState = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Frees the sound preloaded in onCreate. It is not used after this point.
        mediaActionSound.release()
        super.onDestroy()
    }

    // ===========================================================================================
    // VIEW HELPERS
    // ===========================================================================================


    private fun handleOrientationUpdate(newOrientation: Orientation) {
        // Rotation requests are dropped while the call status is Calling or Connecting.
        // currentOrientation then stays unchanged, so later sensor readings that differ keep being
        // reported.
        Log.d(TAG, "Orientation update to $newOrientation")
        // ignore rotations while calling or connecting
        if (currentUiState?.remoteCallStatus is RemoteCallStatus.Calling) {
            // do nothing
        } else if (currentUiState?.remoteCallStatus is RemoteCallStatus.Connecting) {
            // do nothing
        } else {
            // For example, going from PORTRAIT to another orientation sets a transition from
            // PORTRAIT's scene id to the new orientation's scene id, plays it to the end, and
            // records the new orientation.
            if (currentOrientation != newOrientation) {
                val currentSceneId = currentOrientation.getSceneIdForOrientation()
                val newSceneId = newOrientation.getSceneIdForOrientation()

                requireView().motionCallControlContainer.setTransition(
                    currentSceneId,
                    newSceneId
                )

                // Once the rotation transition finishes, the pill's duration text is assigned back
                // to itself so that the TextView takes its current value again in the new scene.
                requireView().motionCallControlContainer.doOnTransitionEnd {

                    val currentDuration = requireView().pillDurationTextView.text

                    requireView().pillDurationTextView.text = currentDuration
                }

                requireView().motionCallControlContainer.transitionToEnd()

                // Updated right away rather than when the transition ends, so a repeated reading
                // of the same orientation is ignored during the animation.
                currentOrientation = newOrientation
            }
        }
    }

    /**
     * Chooses how the avatar circle is filled: an initial letter over a plain circle, a remote
     * image with the initial as fallback, or the unknown-user icon.
     */
    private fun populateAvatarView(pillButtonState: CallControlViewModel.PillButtonState) {
        when (pillButtonState) {
            is CallControlViewModel.PillButtonState.ParticipantInitial -> showInitial(pillButtonState.initial)
            is CallControlViewModel.PillButtonState.ParticipantAvatar -> showAvatar(pillButtonState.avatarUrl, pillButtonState.initial)
            CallControlViewModel.PillButtonState.Default ->     Glide.with(this)
                .load(R.drawable.ic_unknown_user)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions.circleCropTransform())
                .into(requireView().avatarImage)
        }
    }

    /**
     * Loads only the circle background image. The letter is a separate TextView faded in over it
     * using the shared button fade duration.
     */
    private fun showInitial(initial: String) {
        Glide.with(this)
            .load(R.drawable.circle_avatar_bg)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireView().avatarImage)

        // The alpha is set to 0 before the view is made visible, so the letter does not flash at
        // full opacity before the fade starts.
        requireView().avatarInitialText.alpha = 0f
        requireView().avatarInitialText.visibility = View.VISIBLE
        requireView().avatarInitialText.text = initial
        requireView().avatarInitialText
            .animate()
            .setDuration(
                resources.getInteger(R.integer.call_buttons_fade_duration).toLong()
            )
            .alpha(1f)
            .start()
    }

    /**
     * A null initial leaves whatever letter is already in avatarInitialText, which then decides
     * the error image below.
     */
    private fun showAvatar(avatarUrl: String, initial: String?) {
        initial?.let { requireView().avatarInitialText.text = initial }
        Glide.with(this)
            .load(avatarUrl)
            .error(
                if (requireView().avatarInitialText.text.isNotEmpty()) {
                    R.drawable.circle_avatar_bg
                } else {
                    R.drawable.ic_unknown_user
                }
            )
            .apply(RequestOptions.circleCropTransform())
            .listener(glideRequestListener)
            .transition(DrawableTransitionOptions.withCrossFade())
            .into(requireView().avatarImage)
    }

    /**
     * Fades out any panel the layout no longer uses, sets the end-call icon and the visibility of
     * pill parts, then inflates and wires the panel for the new layout.
     */
    private fun setupButtonLayout(buttonLayout: ButtonLayout) {
        clearExistingButtonViews(buttonLayout)
        setupViewForLayout(buttonLayout)

        when (buttonLayout) {
            ButtonLayout.CALLING, ButtonLayout.IN_CALL -> {
                // A ViewStub removes itself from the hierarchy when inflated, so on later calls
                // the lookup returns null and the safe call skips inflating twice.
                requireView().findViewById<ViewStub>(R.id.buttonLayoutStubInCall)?.inflate()

                setupAudioForCall()

                // fadeInView does nothing if the panel is already visible, for example when going
                // from CALLING to IN_CALL.
                fadeInView(requireView().callControlContainer.findViewById(R.id.buttonLayoutInCall))

                // Setup animation if calling
                if (buttonLayout == ButtonLayout.CALLING) {
                    requireView().findViewById<TextView>(R.id.callingDurationTextView)
                        ?.setText(getString(R.string.calling_text))

                    // Starts the looping avatar and circle animation. toggleCallAnimations ignores
                    // this if the animation is already running.
                    toggleCallAnimations(true)
                } else {
                    // Since we aren't calling ensure the animations are turned off
                    toggleCallAnimations(false)
                }

                // Setup click listeners for button groups

                requireView().findViewById<CallControlToggle>(R.id.micButton).setOnClickListener { viewModel.updateMicrophoneStatus(requireView().findViewById<CallControlToggle>(R.id.micButton).isChecked) }
                // Each toggle reads its own checked state after the click has flipped it and sends
                // that state to the view model.
                requireView().findViewById<CallControlToggle>(R.id.speakerButton).setOnClickListener { viewModel.updateSpeakerStatus(requireView().findViewById<CallControlToggle>(R.id.speakerButton).isChecked) }

                requireView().findViewById<CallControlToggle>(R.id.cameraButton).setOnClickListener {
                    viewModel.updateCameraStatus(requireView().findViewById<CallControlToggle>(R.id.cameraButton).isChecked)
                    // Keeps the back-to-call button's activated look matching whether the camera
                    // toggle is checked.
                    requireView().backToCallButton.isActivated = requireView().findViewById<CallControlToggle>(R.id.cameraButton).isChecked
                }
            }
            ButtonLayout.ONSITE_PRO -> {
                // Uses the same stub-inflate-then-fade pattern as the in-call panel, but with the
                // onsite layout's own stub and container ids.
                requireView().findViewById<ViewStub>(R.id.buttonLayoutStubOnsitePro)?.inflate()

                fadeInView(requireView().callControlContainer.findViewById(R.id.buttonLayoutOnsitePro))

                // Since we aren't calling ensure the animations are turned off
                toggleCallAnimations(false)

                // Setup click listeners for button groups
                requireView().findViewById<CallControlToggle>(R.id.recordButton).setOnClickListener { }
                requireView().findViewById<CallControlToggle>(R.id.addPersonButton).setOnClickListener { }
            }
            ButtonLayout.ONSITE_CUSTOMER -> {
                requireView().findViewById<ViewStub>(R.id.buttonLayoutStubOnsiteCustomer)?.inflate()

                fadeInView(requireView().callControlContainer.findViewById(R.id.buttonLayoutOnsiteCustomer))

                // Since we aren't calling ensure the animations are turned off
                toggleCallAnimations(false)

                // Setup onclicklisteners
                requireView().findViewById<CallControlToggle>(R.id.helpButton).setOnClickListener { viewModel.onHelpPressed() }
            }
        }
    }

    /**
     * Called each time a CALLING or IN_CALL layout is set up. When audio is routed to a headset or
     * Bluetooth output, the speaker is turned off both in the toggle and in the view model.
     */
    private fun setupAudioForCall() {
        // Turn the speaker off when a headset or Bluetooth device is connected
        if (isWiredHeadsetOrBluetoothOn()) {
            requireView().findViewById<CallControlToggle>(R.id.speakerButton).isChecked = false
            viewModel.updateSpeakerStatus(requireView().findViewById<CallControlToggle>(R.id.speakerButton).isChecked)
        }
    }

    /**
     * Returns true if any wired or Bluetooth (SCO or A2DP) output is active. Other output types,
     * such as the built-in speaker, do not count.
     */
    private fun isWiredHeadsetOrBluetoothOn(): Boolean {
        // Before API 23, AudioManager.getDevices is unavailable, so the older per-route boolean
        // flags are used instead.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            audioManager.isWiredHeadsetOn || audioManager.isBluetoothA2dpOn || audioManager.isBluetoothScoOn
        } else {
            val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

            // Any single matching output device is enough. An empty device list gives false.
            return devices.any {
                when (it.type) {
                    AudioDeviceInfo.TYPE_WIRED_HEADSET -> true
                    AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> true
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> true
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
                    else -> false
                }
            }
        }
    }

    /**
     * For CALLING, the back-to-call controls are hidden. The pill duration and calling icon appear
     * only for IN_CALL.
     */
    private fun setupViewForLayout(buttonLayout: ButtonLayout) {
        when (buttonLayout) {
            ButtonLayout.CALLING, ButtonLayout.IN_CALL ->
                requireView().endCallButton.setImageResource(R.drawable.icon_reject_call)
            else ->
                requireView().endCallButton.setImageResource(R.drawable.icon_end_lanvario_x)
        }

        requireView().backToCallButton.visibility = if (buttonLayout == ButtonLayout.CALLING) {
            View.GONE
        } else {
            View.VISIBLE
        }

        requireView().backToCallText.visibility = if (buttonLayout == ButtonLayout.CALLING) {
            View.GONE
        } else {
            View.VISIBLE
        }
        requireView().pillDurationTextView.visibility = if (buttonLayout == ButtonLayout.IN_CALL) {
            View.VISIBLE
        } else {
            View.GONE
        }

        requireView().callingIcon.visibility = if (buttonLayout == ButtonLayout.IN_CALL) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Fades out all three panels unless both the old and new layouts are CALLING or IN_CALL, which
     * share one panel. With no previous state, nothing is faded.
     */
    private fun clearExistingButtonViews(buttonLayout: ButtonLayout) {
        currentUiState?.let {
            // Nothing to do if we move between calling and in call, which share one layout
            if (!((it.buttonLayout == ButtonLayout.CALLING || it.buttonLayout == ButtonLayout.IN_CALL) && (buttonLayout == ButtonLayout.CALLING || buttonLayout == ButtonLayout.IN_CALL))) {
                // fadeOutView accepts null, so panels whose stubs were never inflated are skipped.
                with(requireView().callControlContainer) {
                    fadeOutView(findViewById(R.id.buttonLayoutInCall))
                    fadeOutView(findViewById(R.id.buttonLayoutOnsitePro))
                    fadeOutView(findViewById(R.id.buttonLayoutOnsiteCustomer))
                }
            }
        }
    }

    /**
     * The two conditions make start and cancel idempotent, so calling this with the same value
     * twice has no further effect.
     */
    private fun toggleCallAnimations(animationOn: Boolean) {
        // Starting is skipped if the set is already running. Turning animation off cancels a
        // running set, which goes through onAnimationCancel and stops the loop.
        if (animationOn && !callingAnimatorSet.isRunning) {
            // Start the animation set if it isn't currently running
            callingAnimatorSet.start()
        } else {
            // Otherwise cancel the animation set if currently running
            if (!animationOn && callingAnimatorSet.isRunning) {
                callingAnimatorSet.cancel()
            }
        }
    }

    /**
     * Each request builds new flash and watermark animators from resources and plays them together
     * on their overlay views.
     */
    private fun handleStreemshotRequest() {
        mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)

        val flashAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.streemshot_flash_anim) as AnimatorSet
        flashAnimatorSet.setTarget(requireView().flash_view)

        val watermarkAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.streemshot_watermark_anim) as AnimatorSet
        watermarkAnimatorSet.setTarget(requireView().streemshot_watermark)

        val watermarkAndFlashAnimatorSet = AnimatorSet()
        watermarkAndFlashAnimatorSet.playTogether(flashAnimatorSet, watermarkAnimatorSet)

        watermarkAndFlashAnimatorSet.start()
    }

    private fun handleExitPressed() {
        // Cancelled first so the looping animation cannot restart while the pill collapses.
        callingAnimatorSet.cancel()
        // onExitPressed runs after the collapse transition ends, or at once if the pill is already
        // collapsed.
        handleShowCallUi(false, viewModel::onExitPressed)
    }

    /**
     * Shared error callback for all subscriptions. The error is logged here and then handled by
     * the view model.
     */
    private fun handleViewModelError(error: Throwable) {
        Log.e(TAG, "Got an error while observing", error)
        viewModel.onException(error)
    }

    /**
     * Sets the calling/connecting label, which exists only once the in-call panel has been
     * inflated, hence the nullable lookups.
     */
    private fun handleRemoteCallStatus(remoteCallStatus: RemoteCallStatus) {
        when (remoteCallStatus) {
            is RemoteCallStatus.NotConnected -> requireView().findViewById<TextView>(R.id.callingDurationTextView)?.setText("")
            is RemoteCallStatus.Calling -> requireView().findViewById<TextView>(R.id.callingDurationTextView)?.setText(getString(R.string.calling_text))
            is RemoteCallStatus.Connecting -> requireView().findViewById<TextView>(R.id.callingDurationTextView)?.setText(getString(R.string.connecting_text))
            is RemoteCallStatus.Connected -> {
                // Once connected, make sure the local tracks match what the buttons represent.
                viewModel.updateMicrophoneStatus(requireView().findViewById<CallControlToggle>(R.id.micButton).isChecked)
                // These lookups are not null-safe, so they assume the in-call panel with both
                // toggles is already inflated when Connected arrives.
                viewModel.updateCameraStatus(requireView().findViewById<CallControlToggle>(R.id.cameraButton).isChecked)
            }
        }
    }

    /**
     * Both the in-call panel label and the collapsed pill show the same duration string.
     */
    private fun handleRemoteCallDuration(remoteCallDuration: String) {
        requireView().findViewById<TextView>(R.id.callingDurationTextView)?.text = remoteCallDuration
        requireView().pillDurationTextView?.text = remoteCallDuration
    }

    private fun handleUpdateMicrophoneStatus(enabled: Boolean) {
        requireView().findViewById<CallControlToggle>(R.id.micButton)?.isChecked = enabled
    }

    private fun handleUpdateCameraStatus(enabled: Boolean) {
        requireView().findViewById<CallControlToggle>(R.id.cameraButton)?.isChecked = enabled
    }

    /**
     * The audio route is switched before the toggle is updated, so speakerphone follows the view
     * model even if the toggle has not been inflated yet.
     */
    private fun handleUpdateSpeakerStatus(enabled: Boolean) {
        audioManager.isSpeakerphoneOn = enabled
        requireView().findViewById<CallControlToggle>(R.id.speakerButton)?.isChecked = enabled
    }

    /**
     * Each section is redrawn only when its field differs from the last applied state. With no
     * previous state, any non-null field counts as changed.
     */
    private fun handleUiStateChange(uiState: UiState) {
        if (currentUiState?.pillButtonState != uiState.pillButtonState) {
            populateAvatarView(uiState.pillButtonState)
        }

        if (currentUiState?.avatarName != uiState.avatarName) {
            requireView().avatarName.text = uiState.avatarName
        }

        // The layout is set up before the call status is handled, so that status text and
        // Connected toggle reads find the freshly inflated panel.
        if (currentUiState?.buttonLayout != uiState.buttonLayout) {
            setupButtonLayout(uiState.buttonLayout)
        }

        if (currentUiState?.remoteCallStatus != uiState.remoteCallStatus) {
            handleRemoteCallStatus(uiState.remoteCallStatus)
        }

        // Stored last, so the comparisons above always use the state from before this update.
        currentUiState = uiState
    }

    /**
     * Maps each dialog type to its message text under one shared error title. dialogData.onDismiss
     * is passed through to the dialog.
     */
    private fun handleDialogData(dialogData: DialogData) {
        val messageId = when (dialogData) {
            is DialogData.RemoteUserNotFound -> R.string.remote_lanvario_user_not_found_error_message
            is DialogData.InvitationRejected -> R.string.remote_lanvario_invitation_rejected_error_message
            is DialogData.InvitationTimedOut -> R.string.remote_lanvario_invitation_timed_out_error_message
            is DialogData.UnknownError -> R.string.remote_lanvario_general_error_message
        }

        val message = getString(messageId)

        displayDialog(
            this,
            getString(R.string.remote_lanvario_error_title),
            message,
            dialogData.onDismiss
        )
    }

    /**
     * @param onTransitionEnd If the pill is already in the requested state, this will be
     * immediately called.
     */
    private fun handleShowCallUi(showCallUi: Boolean, onTransitionEnd: (() -> Unit)?) {
        // Enable or disable the buttons based on if we're going into the expanded state or not
        setCallControlButtonsEnabled(showCallUi)
        // Orientation tracking runs only while the pill is collapsed. Expanding the panel stops
        // it.
        setSensorListener(!showCallUi)
        val alreadyShown = view!!.motionCallControlContainer.currentState == R.id.pill_expanded

        // For example, an exit request while the pill is already collapsed runs onExitPressed at
        // once without any transition.
        if (alreadyShown == showCallUi) {
            onTransitionEnd?.invoke()
        } else {
            // The callback is registered before the transition starts, so it fires when this
            // transition ends.
            onTransitionEnd?.let { requireView().motionCallControlContainer.doOnTransitionEnd(it) }

            if (showCallUi) {
                requireView().motionCallControlContainer.transitionToState(R.id.pill_expanded)
            } else {
                // Collapsing always returns to the portrait pill scene, and the view model is told
                // so that its orientation value matches.
                currentOrientation = Orientation.PORTRAIT
                viewModel.updateOrientationValue(Orientation.PORTRAIT)
                requireView().motionCallControlContainer.transitionToState(Orientation.PORTRAIT.getSceneIdForOrientation())
            }
        }
    }

    /**
     * Panel toggles, including any that were never inflated, follow the expanded state. The pill
     * duration text does the opposite, so it can be tapped only while collapsed.
     */
    private fun setCallControlButtonsEnabled(enabled: Boolean) {
        requireView().findViewById<CallControlToggle>(R.id.micButton)?.isEnabled = enabled
        requireView().findViewById<CallControlToggle>(R.id.speakerButton)?.isEnabled = enabled
        requireView().findViewById<CallControlToggle>(R.id.cameraButton)?.isEnabled = enabled
        requireView().findViewById<CallControlToggle>(R.id.helpButton)?.isEnabled = enabled
        requireView().findViewById<CallControlToggle>(R.id.addPersonButton)?.isEnabled = enabled
        requireView().findViewById<CallControlToggle>(R.id.recordButton)?.isEnabled = enabled
        requireView().endCallButton?.isEnabled = enabled
        requireView().pillDurationTextView?.isEnabled = !enabled
    }

    /**
     * Makes the view visible and fades it in from alpha 0 to 1.
     *
     * Will do absolutely nothing if the view is already visible.
     */
    private fun fadeInView(view: View) {
        // Visible views are left alone, so fading in an already shown panel does not reset its
        // alpha.
        if (view.visibility != View.VISIBLE) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
            view.animate()
                .alpha(1f)
                .setDuration(
                    resources.getInteger(R.integer.call_buttons_fade_duration).toLong()
                )
                .setListener(null)
                .start()
        }
    }

    /**
     * Fades the view out to alpha 0 and then hides it.
     *
     * Will do absolutely nothing if the view is already gone.
     */
    private fun fadeOutView(view: View?) {
        // The end listener hides the view only after the fade finishes. The view keeps its zero
        // alpha, which fadeInView resets before showing it again.
        if ((view != null) && (view.visibility != View.GONE)) {
            view.animate()
                .alpha(0f)
                .setDuration(
                    resources.getInteger(R.integer.call_buttons_fade_duration).toLong()
                )
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        view.visibility = View.GONE
                    }
                })
                .start()
        }
    }

    /**
     * Combines the avatar pulse and circle animations into callingAnimatorSet. The listener turns
     * the set into a loop that only a cancel can stop.
     */
    private fun setupCallAnimations() {
        val avatarAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.call_avatar_anim) as AnimatorSet
        val circleAnimatorSet = AnimatorInflater.loadAnimator(context, R.animator.call_circle_anim) as AnimatorSet

        val callingAnimatorListener = object : AnimatorListenerAdapter() {
            // Separates a cancel from a natural end, because onAnimationEnd is called in both
            // cases.
            private var canceled = false

            override fun onAnimationStart(animation: Animator) {
                canceled = false
            }

            // The child sets are ended so both targets jump to their final values. onAnimationEnd
            // then sees canceled and does not restart the loop.
            override fun onAnimationCancel(animation: Animator) {
                canceled = true
                avatarAnimatorSet.end()
                circleAnimatorSet.end()
            }

            // A natural end restarts the set, which calls onAnimationStart and clears the flag
            // again.
            override fun onAnimationEnd(animation: Animator) {
                if (!canceled) {
                    animation.start()
                }

                // The circle is made fully opaque again after each cycle and after a cancel.
                requireView().animCircle.alpha = 1f
            }
        }

        avatarAnimatorSet.setTarget(requireView().avatarImage)
        circleAnimatorSet.setTarget(requireView().animCircle)

        callingAnimatorSet = AnimatorSet().apply {
            addListener(callingAnimatorListener)
            playTogether(avatarAnimatorSet, circleAnimatorSet)
        }
    }

    /**
     * Replaces the initial letter with the loaded image by fading one out and the other in over
     * the same duration.
     */
    private val glideRequestListener = object : RequestListener<Drawable> {
        override fun onResourceReady(
            resource: Drawable?,
            model: Any?,
            target: Target<Drawable>?,
            dataSource: DataSource?,
            isFirstResource: Boolean
        ): Boolean {

            requireView().avatarInitialText.animate().alpha(0f).setDuration(
                resources.getInteger(R.integer.call_buttons_fade_duration).toLong()
            ).start()

            requireView().avatarImage.alpha = 0f
            requireView().avatarImage.visibility = View.VISIBLE
            requireView().avatarImage.animate().alpha(1f).setDuration(
                requireView().avatarImage.resources.getInteger(R.integer.call_buttons_fade_duration).toLong()
            ).start()

            // Returning false lets Glide still deliver the drawable or error image to avatarImage
            // itself.
            return false
        }

        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>?,
            isFirstResource: Boolean
        ): Boolean {
            // Only logs the failure. The error drawable chosen in showAvatar is still shown
            // because this returns false.
            Log.d(TAG, "User avatar failed to load", e)
            return false
        }
    }

    // ===========================================================================================
    // SENSOR HELPERS
    // ===========================================================================================

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // We don't respond to this event. We just need the required implementation
    }

    /**
     * Readings are turned into a rotation angle, which is then rounded to an Orientation, using
     * the current orientation as a reference.
     */
    override fun onSensorChanged(event: SensorEvent) {

        val rotationDeg = event.calculateNewRotationDegree()

        val newOrientation = rotationDeg.calculateRoundedRotation(currentOrientation)

        // Only changes are reported. The view model sends them back through orientationValue to
        // handleOrientationUpdate.
        if (newOrientation != currentOrientation) {
            viewModel.updateOrientationValue(newOrientation)
        }
    }

    private fun setSensorListener(listening: Boolean) {
        Log.d(TAG, "Setting sensor listener to listening as $listening")
        if (listening) {
            // Listens to the default accelerometer at the normal delay rate. The lateinit
            // sensorManager must have been set in onCreate.
            sensorManager.registerListener(
                this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL
            )
        } else {
            // Unregisters this fragment from every sensor it was listening to.
            sensorManager.unregisterListener(this)
        }
    }
}
