/*
 * Draws the call-control overlay: a MotionLayout container that switches between an expanded scene
 * with call buttons and a collapsed pill scene placed according to device orientation and display
 * notch. onCreate obtains the view model through Koin and the sensor manager, and onViewCreated
 * subscribes to the view model's streams; each stream has its own handler that writes to views.
 * handleUiStateChange compares each new UiState with currentUiState so only the changed parts are
 * redrawn. The button row comes from ViewStubs that are inflated per ButtonLayout and faded in or
 * out. While the UI is collapsed, accelerometer readings go back to the view model, whose
 * orientationValue then drives the pill scene transition.
 */
package pro.lanvario.sdk.internal.ui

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
import android.media.MediaActionSound
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GestureDetectorCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.call_control_fragment.*
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.ParticipantRequestInternal
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.displayDialog
import pro.lanvario.sdk.internal.extensions.displaySnackbar
import pro.lanvario.sdk.internal.extensions.doOnTransitionEnd
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.RemoteCallStatus
import pro.lanvario.sdk.internal.ui.CallControlViewModel.ButtonLayout
import pro.lanvario.sdk.internal.ui.CallControlViewModel.DialogData.InvitationRejected
import pro.lanvario.sdk.internal.ui.CallControlViewModel.DialogData.InvitationTimedOut
import pro.lanvario.sdk.internal.ui.CallControlViewModel.DialogData.RemoteUserNotFound
import pro.lanvario.sdk.internal.ui.CallControlViewModel.DialogData.UnknownError
import pro.lanvario.sdk.internal.ui.CallControlViewModel.PillButtonState
import pro.lanvario.sdk.internal.util.Orientation
import pro.lanvario.sdk.internal.util.Orientation.LANDSCAPE_LEFT
import pro.lanvario.sdk.internal.util.Orientation.LANDSCAPE_RIGHT
import pro.lanvario.sdk.internal.util.Orientation.PORTRAIT
import pro.lanvario.sdk.internal.util.calculateNewRotationDegree
import pro.lanvario.sdk.internal.util.calculateRoundedRotation
import pro.lanvario.sdk.internal.widget.CallControlToggle
import pro.lanvario.sdk.internal.widget.EdgeSwipeGestureListener

/**
 * Implements SensorEventListener itself, so the accelerometer registration in setSensorListener
 * delivers readings to onSensorChanged.
 */
class CallControlFragment : Fragment(), SensorEventListener, LanvarioKoinComponent {

  companion object {
    internal val TAG: String = CallControlFragment::class.java.simpleName
  }

  /**
   * Assigned at the start of onCreate, so every handler and click listener depends on onCreate
   * having run first.
   */
  internal lateinit var viewModel: CallControlViewModel
  /**
   * Holds the last UiState that was applied. It is null before the first state and again after
   * onDestroyView, which makes handleUiStateChange treat the next state as the first one and
   * redraw every part.
   */
  internal var currentUiState: CallControlViewModel.UiState? = null

  /**
   * Created with the fragment, loaded in onCreate and released in onDestroy, so it lives longer
   * than the view.
   */
  private val mediaActionSound = MediaActionSound()
  /**
   * Built in setupCallAnimations from onViewCreated; toggleCallAnimations, handleExitPressed and
   * onDestroyView read it, so none of them may run before the view is created.
   */
  private lateinit var callingAnimatorSet: AnimatorSet

  internal lateinit var gestureDetector: GestureDetectorCompat

  private lateinit var sensorManager: SensorManager
  /**
   * Orientation whose collapsed pill scene is currently shown. It starts as PORTRAIT and is reset
   * to PORTRAIT whenever handleShowCallUi collapses the UI.
   */
  private var currentOrientation = PORTRAIT
  /**
   * Set in onViewCreated and used by getSceneIdForOrientation to pick the notch variant of each
   * collapsed scene.
   */
  private var hasCameraNotchCutout = false

  override fun onCreate(savedInstanceState: Bundle?) {
    // The fragment arguments and saved state are passed as parameters to build the view model,
    // before super.onCreate runs.
    viewModel = getViewModel { parametersOf(arguments, savedInstanceState) }

    // Preloads the shutter sound so handleStreemshotRequest can play it without a load delay.
    mediaActionSound.load(MediaActionSound.SHUTTER_CLICK)

    (activity?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager)?.let {
      // sensorManager is set only when the activity returns a SensorManager; setSensorListener
      // reads it directly.
      sensorManager = it
    }

    super.onCreate(savedInstanceState)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.call_control_fragment, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // displayCutout exists only from API 28. On older versions, or when the root insets are not
    // yet available, the flag stays false and the non-notch scenes are used.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      hasCameraNotchCutout = activity?.window?.decorView?.rootWindowInsets?.displayCutout != null
    }

    toolsButtonAreaHeightPx =
        resources.getDimensionPixelSize(R.dimen.toolsButtonTopGuidelineEndOffset)

    // An edge swipe expands the call UI in the same way a tap on the collapsed pill does.
    edgeSwipeGestureListener = EdgeSwipeGestureListener(view) { handleShowCallUi(true) }
    gestureDetector = GestureDetectorCompat(requireContext(), edgeSwipeGestureListener)
    // The lambda returns the detector's result, so a touch is consumed only when the detector
    // handles it.
    view.setOnTouchListener { _, event ->
      gestureDetector.onTouchEvent(event)
    }

    // Must run before the subscriptions: the first UiState reaches setupButtonLayout and
    // toggleCallAnimations, which read callingAnimatorSet.
    setupCallAnimations()

    // Each subscription is tied to the view lifecycle, and every stream sends its errors to
    // handleViewModelError, which logs them and passes them back to the view model.
    uiSubscribe(viewModel.uiState,
                viewLifecycleOwner,
                { handleUiStateChange(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.uiVisible,
                viewLifecycleOwner,
                { handleUiVisible(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.remoteCallDuration,
                viewLifecycleOwner,
                { handleRemoteCallDuration(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.showCallUi,
                viewLifecycleOwner,
                { handleShowCallUi(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.microphoneStatus,
                viewLifecycleOwner,
                { handleUpdateMicrophoneStatus(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.cameraStatus,
                viewLifecycleOwner,
                { handleUpdateCameraStatus(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.speakerStatus,
                viewLifecycleOwner,
                { handleUpdateSpeakerStatus(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.dialogData,
                viewLifecycleOwner,
                { handleDialogData(it) },
                { handleViewModelError(it) })
    // The emitted value is ignored; each emission just triggers the flash, the watermark animation
    // and the shutter sound.
    uiSubscribe(viewModel.streemshotRequest,
                viewLifecycleOwner,
                { handleStreemshotRequest() },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.orientationValue,
                viewLifecycleOwner,
                { handleOrientationUpdate(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.remoteMicrophoneStatus,
                viewLifecycleOwner,
                { handleRemoteMicrophoneStatusUpdate(it) },
                { handleViewModelError(it) })
    uiSubscribe(viewModel.backToCallRequest,
                viewLifecycleOwner,
                { handleBackToCallRequest() },
                { handleViewModelError(it) })

    // The invitation runs only while this argument exists. Removing the key afterwards stops a
    // recreated view from sending the same invitation again.
    arguments?.getParcelable<ParticipantRequestInternal>("pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST")?.let {
      uiSubscribe(viewModel.inviteParticipant(it),
                  this,
                  { handleViewModelError(it) },
                  { })
      arguments?.remove("pro.lanvario.sdk.INITIAL_PARTICIPANT_REQUEST")
    }

    endCallButton.setOnClickListener {
      handleExitPressed()
    }

    // The collapsed pill's circle and duration text both expand the UI;
    // setCallControlButtonsEnabled turns the duration text's clicks off while the UI is expanded.
    val expandClickListener = View.OnClickListener { handleShowCallUi(true) }
    animCircle.setOnClickListener(expandClickListener)
    pillDurationTextView.setOnClickListener(expandClickListener)

    // Activated means the camera is allowed. handleBackToCallRequest checks this flag, and the
    // camera toggle in setupButtonLayout changes it.
    backToCallButton.isActivated = true
    backToCallButton.setOnClickListener {
      // Passes null if no UiState has arrived yet.
      viewModel.onBackToCallPressed(currentUiState?.remoteCallStatus)
    }
    switchCameraButton.setOnClickListener {
      viewModel.onSwitchCameraPressed()
    }
  }

  override fun onStart() {
    super.onStart()
    // The orientation sensor is used only while collapsed, so it is not registered when the view
    // comes back in the expanded scene.
    if (motionCallControlContainer?.currentState != R.id.pill_expanded) {
      setSensorListener(true)
    }
  }

  override fun onPause() {
    // Hands control of screen orientation back to the system while the fragment is paused.
    requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    super.onPause()
  }

  override fun onStop() {
    // Paired with the registration in onStart, so no sensor events arrive while the fragment is
    // stopped.
    setSensorListener(false)
    super.onStop()
  }

  override fun onDestroyView() {
    // Detaches the listeners so no transition or animation callback reaches views of a destroyed
    // view. Clearing currentUiState makes the next view redraw everything.
    motionCallControlContainer?.setTransitionListener(null)
    callingAnimatorSet.removeAllListeners()
    currentUiState = null

    super.onDestroyView()
  }

  override fun onDestroy() {
    // Matches the load in onCreate; the sound object is not used after this.
    mediaActionSound.release()
    super.onDestroy()
  }

  internal fun handleOrientationUpdate(newOrientation: Orientation) {
    Log.d(TAG, "Orientation update to $newOrientation")

    // Updates are ignored while the call is Calling or Connecting, or when nothing changed.
    // currentOrientation keeps its old value in those cases, so a later update still moves the
    // pill from the scene that is actually shown.
    if (currentUiState?.remoteCallStatus is RemoteCallStatus.Calling ||
        currentUiState?.remoteCallStatus is RemoteCallStatus.Connecting ||
        currentOrientation == newOrientation) {
      return
    }

    val startSceneId = getSceneIdForOrientation(currentOrientation)
    val endSceneId = getSceneIdForOrientation(newOrientation)

    // Example: going from PORTRAIT to LANDSCAPE_LEFT on a device without a notch runs
    // pill_collapsed_portrait to pill_collapsed_landscape_left. Setting the duration text to
    // itself at the end makes the TextView lay out again in the new scene.
    motionCallControlContainer.setTransition(startSceneId, endSceneId)
    motionCallControlContainer.doOnTransitionEnd {
      pillDurationTextView.text = pillDurationTextView.text
    }
    motionCallControlContainer.transitionToEnd()

    // Updated only after the transition starts, so the next update begins from this scene.
    currentOrientation = newOrientation
  }

  /**
   * Maps three orientations times the notch flag onto six collapsed scenes; for example,
   * LANDSCAPE_RIGHT on a notched display gives pill_collapsed_landscape_right_with_notch.
   */
  private fun getSceneIdForOrientation(orientation: Orientation): Int =
      when (orientation) {
        PORTRAIT -> if (hasCameraNotchCutout) {
          R.id.pill_collapsed_portrait_with_notch
        }
        else {
          R.id.pill_collapsed_portrait
        }
        LANDSCAPE_LEFT -> if (hasCameraNotchCutout) {
          R.id.pill_collapsed_landscape_left_with_notch
        }
        else {
          R.id.pill_collapsed_landscape_left
        }
        LANDSCAPE_RIGHT -> if (hasCameraNotchCutout) {
          R.id.pill_collapsed_landscape_right_with_notch
        }
        else {
          R.id.pill_collapsed_landscape_right
        }
      }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode)
    // Only forwards the change; any UI reaction comes back through the view model's streams.
    viewModel.onSystemPictureInPictureModeChanged(isInPictureInPictureMode)
  }

  private fun populateAvatarView(pillButtonState: PillButtonState?) {
    when (pillButtonState) {
      is PillButtonState.ParticipantInitial -> {
        showInitial(pillButtonState.initial)
      }
      is PillButtonState.ParticipantAvatar -> {
        showAvatar(pillButtonState.avatarUrl, pillButtonState.initial)
      }
      PillButtonState.Default -> {
        showDefaultAvatar()
      }
      // A null state leaves the avatar as it is.
      null -> {}
    }
  }

  private fun showInitial(initial: String) {
    // Set the default image to the background style then set the initial in the foreground
    try {
      // Glide problems are caught as Error rather than Exception; the fallback sets the same
      // background directly.
      Glide.with(this)
        .load(R.drawable.circle_avatar_bg)
        .transition(withCrossFade())
        .into(avatarImage)
    }
    catch (e: Error) {
      LanvarioLog.logWarn(TAG, "Error when attempting to add initial background", e)
      avatarImage.setImageResource(R.drawable.circle_avatar_bg)
    }

    // The initial starts transparent and fades in over call_buttons_fade_duration, on top of the
    // background.
    avatarInitialText.alpha = 0f
    avatarInitialText.visibility = View.VISIBLE
    avatarInitialText.text = initial
    avatarInitialText.animate()
      .setDuration(resources.getInteger(R.integer.call_buttons_fade_duration).toLong())
      .alpha(1f)
      .start()
  }

  private fun showAvatar(avatarUrl: String?, initial: String?) {
    // The initial is written first because the error drawable below depends on whether the text is
    // empty. If no initial was ever set, a failed load shows the unknown-user icon instead of the
    // plain background.
    if (initial != null) {
      avatarInitialText.text = initial
    }

    try {
      Glide.with(this)
        .load(avatarUrl)
        .error(if (avatarInitialText.text.isNotEmpty()) {
          R.drawable.circle_avatar_bg
        }
               else {
                 R.drawable.ic_unknown_user
               })
        .apply(RequestOptions.circleCropTransform())
        .listener(glideRequestListener)
        .transition(withCrossFade())
        .into(avatarImage)
    }
    catch (e: Error) {
      LanvarioLog.logWarn(TAG, "Error when attempting to add Avatar Image, falling back to initial", e)
      // Falls back to the initial if there is one, and otherwise to the default icon.
      if (initial != null) {
        showInitial(initial)
      }
      else {
        showDefaultAvatar()
      }
    }
  }

  private fun showDefaultAvatar() {
    try {
      // Same circle crop as the avatar, so the placeholder icon matches the loaded image.
      Glide.with(this)
        .load(R.drawable.ic_unknown_user)
        .transition(withCrossFade())
        .apply(RequestOptions.circleCropTransform())
        .into(avatarImage)
    }
    catch (e: Error) {
      LanvarioLog.logWarn(TAG, "Error when attempting to add default image", e)
      avatarImage.setImageResource(R.drawable.ic_unknown_user)
    }
  }

  /**
   * Returning false from both callbacks lets Glide still apply the resource or the error drawable
   * to the target, while the listener only adds the fades.
   */
  private val glideRequestListener = object : RequestListener<Drawable> {
    override fun onResourceReady(resource: Drawable?,
                                 model: Any?,
                                 target: Target<Drawable>?,
                                 dataSource: DataSource?,
                                 isFirstResource: Boolean): Boolean {
      // The initial fades out while the image fades in, both over call_buttons_fade_duration.
      avatarInitialText.animate()
        .alpha(0f)
        .setDuration(resources.getInteger(R.integer.call_buttons_fade_duration).toLong())
        .start()

      avatarImage.apply {
        alpha = 0f
        visibility = View.VISIBLE
        animate()
          .alpha(1f)
          .setDuration(resources.getInteger(R.integer.call_buttons_fade_duration).toLong())
          .start()
      }

      return false
    }

    override fun onLoadFailed(e: GlideException?,
                              model: Any?,
                              target: Target<Drawable>?,
                              isFirstResource: Boolean): Boolean {
      // Only logged; the error drawable chosen in showAvatar is what the user sees.
      Log.d(TAG, "User avatar failed to load", e)
      return false
    }
  }

  /**
   * The order matters: old layouts fade out first, the shared buttons are configured next, and
   * then the new stub is inflated. Each layout is looked up by its inflated id, so fadeInView
   * works whether the stub was inflated just now or earlier.
   */
  private fun setupButtonLayout(buttonLayout: ButtonLayout, videoOnly: Boolean) {

    clearExistingButtonViews(buttonLayout)
    setupViewForLayout(buttonLayout)

    when (buttonLayout) {
      ButtonLayout.INCOMING_CALL, ButtonLayout.CALLING, ButtonLayout.IN_CALL -> {
        // INCOMING_CALL uses the InCallPro layout, while CALLING and IN_CALL share the
        // InCallCustomer layout, which is why clearExistingButtonViews keeps it between those two.
        if (buttonLayout == ButtonLayout.INCOMING_CALL) {
          buttonLayoutStubInCallPro?.inflate()
          val inflatedLayout = callControlContainer.findViewById<View>(R.id.buttonLayoutInCallPro)
          fadeInView(inflatedLayout)

          callingDurationTextView?.text = getString(R.string.incoming_call_text)

          toggleCallAnimations(true)
        }
        else {
          buttonLayoutStubInCallCustomer?.inflate()
          val inflatedLayout =
            callControlContainer.findViewById<View>(R.id.buttonLayoutInCallCustomer)
          fadeInView(inflatedLayout)

          // Turning the camera on or off also sets backToCallButton.isActivated, which is what
          // handleBackToCallRequest checks.
          cameraButton.setOnClickListener {
            viewModel.updateCameraStatus(cameraButton.isChecked)
            backToCallButton.isActivated = cameraButton.isChecked
          }

          if (buttonLayout == ButtonLayout.CALLING) {
            callingDurationTextView?.text = getString(R.string.calling_text)
            toggleCallAnimations(true)
          }
          else {
            toggleCallAnimations(false)
          }
        }

        // Runs for all three call layouts, so the mic and speaker listeners are installed again on
        // each layout change.
        updateButtonsForVideoOnly(videoOnly)
      }
      ButtonLayout.ONSITE_CUSTOMER -> {
        buttonLayoutStubOnsiteCustomer?.inflate()
        val inflatedLayout =
          callControlContainer.findViewById<View>(R.id.buttonLayoutOnsiteCustomer)
        fadeInView(inflatedLayout)

        toggleCallAnimations(false)

        helpButton.setOnClickListener {
          viewModel.onHelpPressed()
        }
      }
      ButtonLayout.ONSITE_PRO -> {
        buttonLayoutStubOnsitePro?.inflate()
        val inflatedLayout =
          callControlContainer.findViewById<View>(R.id.buttonLayoutOnsitePro)
        fadeInView(inflatedLayout)

        toggleCallAnimations(false)

        recordButton.setOnClickListener {
          // TODO Pro is trying to record the screen
        }
        addPersonButton.setOnClickListener {
          // TODO Pro is trying to add another participant
        }
      }
    }
  }

  private fun updateButtonsForVideoOnly(videoOnly: Boolean) {
    // In video-only mode, tapping mic or speaker shows a snackbar and leaves their status alone.
    if (videoOnly) {
      micButton.setVideoOnly()
      speakerButton.setVideoOnly()

      micButton.setOnClickListener {
        showVideoOnlySnackbar(fromClick = true)
      }
      speakerButton.setOnClickListener {
        showVideoOnlySnackbar(fromClick = true)
      }
    }
    else {
      micButton.isActivated = true
      speakerButton.isActivated = true

      micButton.setOnClickListener {
        // Mic taps are dropped until a UiState exists, because the view model needs the remote
        // call status.
        currentUiState?.let {
          viewModel.updateMicrophoneStatus(micButton.isChecked, it.remoteCallStatus)
        }
      }
      speakerButton.setOnClickListener {
        viewModel.updateSpeakerStatus(speakerButton.isChecked)
      }
    }
  }

  private fun showVideoOnlySnackbar(fromClick: Boolean) {
    // fromClick picks the tap message; handleUiStateChange uses the initial message when
    // video-only first applies.
    val message = if (fromClick) {
      getString(R.string.snackbar_video_only_click)
    }
    else {
      getString(R.string.snackbar_video_only_initial)
    }
    displaySnackbar(this, view, message, 6000)
  }

  private fun setupViewForLayout(buttonLayout: ButtonLayout) {
    // Example: CALLING gets the reject icon, hides the back-to-call button and its text, and hides
    // the pill duration and calling icon. IN_CALL shows all of these.
    if (buttonLayout == ButtonLayout.CALLING ||
        buttonLayout == ButtonLayout.IN_CALL ||
        buttonLayout == ButtonLayout.INCOMING_CALL) {
      endCallButton.setImageResource(R.drawable.icon_reject_call)
    }
    else {
      endCallButton.setImageResource(R.drawable.icon_end_lanvario_x)
    }

    // For an incoming call, the back-to-call button acts as accept and the end button as reject.
    if (buttonLayout == ButtonLayout.INCOMING_CALL) {
      backToCallButton.setImageResource(R.drawable.ic_accept_call)
      backToCallText.text = getString(R.string.accept_call_text)
      endCallText.text = getString(R.string.reject_call_text)
    }
    else {
      backToCallButton.setImageResource(R.drawable.call_btn_back_to_video)
      backToCallText.text = getString(R.string.back_to_video_text)
      endCallText.text = getString(R.string.end_lanvario_text)
    }
    backToCallButton.visibility =
      if (buttonLayout == ButtonLayout.CALLING) View.GONE else View.VISIBLE
    backToCallText.visibility = if (buttonLayout == ButtonLayout.CALLING) View.GONE else View.VISIBLE

    pillDurationTextView.visibility =
      if (buttonLayout == ButtonLayout.IN_CALL) View.VISIBLE else View.GONE
    callingIcon.visibility = if (buttonLayout == ButtonLayout.IN_CALL) View.VISIBLE else View.GONE
  }

  private fun clearExistingButtonViews(buttonLayout: ButtonLayout) {
    // To avoid flashing the buttons in the scenario where a call moves between calling and in call, which share one
    // layout, keep the buttons visible. Otherwise, fade out the old layouts.
    if (currentUiState != null &&
        !((currentUiState?.buttonLayout == ButtonLayout.CALLING || currentUiState?.buttonLayout == ButtonLayout.IN_CALL) &&
          (buttonLayout == ButtonLayout.CALLING || buttonLayout == ButtonLayout.IN_CALL))) {
      // Remove old Button Views if they exist
      callControlContainer.apply {
        // Runs for every layout change except between CALLING and IN_CALL, and never on the first
        // state because there is nothing to fade yet.
        fadeOutView(findViewById(R.id.buttonLayoutInCallPro))
        fadeOutView(findViewById(R.id.buttonLayoutInCallCustomer))
        fadeOutView(findViewById(R.id.buttonLayoutOnsitePro))
        fadeOutView(findViewById(R.id.buttonLayoutOnsiteCustomer))
      }
    }
  }

  private fun toggleCallAnimations(animationOn: Boolean) {
    // The checks avoid restarting a running set and avoid cancelling one that is idle, since a
    // cancel also fires the listener's cancel logic.
    if (animationOn && !callingAnimatorSet.isRunning) {
      callingAnimatorSet.start()
    }
    else if (!animationOn && callingAnimatorSet.isRunning) {
      callingAnimatorSet.cancel()
    }
  }

  internal fun handleStreemshotRequest() {
    // Both animators are inflated fresh on each request, so requests that overlap run their own
    // animation sets.
    mediaActionSound.play(MediaActionSound.SHUTTER_CLICK)

    val lanvarioShotAnim: AnimatorSet =
      AnimatorInflater.loadAnimator(context, R.animator.streemshot_flash_anim) as AnimatorSet
    lanvarioShotAnim.setTarget(flash_view)
    val watermarkAnim: AnimatorSet =
      AnimatorInflater.loadAnimator(context,
                                    R.animator.streemshot_watermark_anim) as AnimatorSet
    watermarkAnim.setTarget(streemshot_watermark)
    AnimatorSet().apply {
      playTogether(lanvarioShotAnim, watermarkAnim)
      start()
    }
  }

  internal fun handleExitPressed() {
    // The end button is disabled at once, so repeated taps cannot send several exit requests
    // before the view model reacts.
    endCallButton?.isEnabled = false
    callingAnimatorSet.cancel()
    viewModel.onExitPressed(currentUiState?.remoteCallStatus)
  }

  internal fun handleBackToCallRequest() {
    // If the camera is off, a snackbar offers to turn it on. Accepting turns the camera on,
    // updates the button and collapses the UI; otherwise the UI collapses straight away.
    if (!backToCallButton.isActivated) {
      view?.let {
        Snackbar.make(it, getString(R.string.snackbar_disabled_text), Snackbar.LENGTH_LONG)
          .setAction(getString(R.string.snackbar_allow)) {
            backToCallButton.isActivated = true
            cameraButton.isChecked = true
            viewModel.updateCameraStatus(true)
            viewModel.onShowCallUi(false)
          }
          .show()
      }
    }
    else {
      viewModel.onShowCallUi(false)
    }
  }

  internal fun handleViewModelError(e: Throwable) {
    // Logs the error and hands it to the view model.
    LanvarioLog.logError(TAG, "Got an error while observing", e)
    viewModel.onException(e)
  }

  private fun handleCallStatus(remoteCallStatus: RemoteCallStatus) {
    // When the call becomes Connected, the current mic and camera toggle states are sent to the
    // view model so the call matches the buttons; the other statuses only change the status text.
    when (remoteCallStatus) {
      is RemoteCallStatus.NotConnected -> callingDurationTextView?.text = ""
      is RemoteCallStatus.IncomingCall -> callingDurationTextView?.text =
        getString(R.string.incoming_call_text)
      is RemoteCallStatus.Calling -> callingDurationTextView?.text =
        getString(R.string.calling_text)
      is RemoteCallStatus.Connecting -> callingDurationTextView?.text =
        getString(R.string.connecting_text)
      is RemoteCallStatus.Disconnecting -> callingDurationTextView?.text =
        getString(R.string.disconnecting_text)
      is RemoteCallStatus.Connected -> {
        viewModel.updateMicrophoneStatus(micButton.isChecked, remoteCallStatus)
        viewModel.updateCameraStatus(cameraButton.isChecked)
      }
    }

    // Refresh the view to ensure buttons match when the state has changed
    callControlContainer
      .findViewById<ConstraintLayout>(R.id.buttonLayoutInCallCustomer)?.requestLayout()
    callControlContainer.findViewById<ConstraintLayout>(R.id.buttonLayoutInCallPro)?.requestLayout()
  }

  internal fun handleRemoteCallDuration(duration: String) {
    // Both fields are updated, so the duration stays correct in either the expanded or the
    // collapsed scene.
    callingDurationTextView?.text = duration
    pillDurationTextView?.text = duration
  }

  internal fun handleUpdateMicrophoneStatus(micOn: Boolean) {
    LanvarioLog.logInfo(TAG, "Updating microphone status to $micOn")
    // Safe calls are used because this button, like the camera and speaker buttons, exists only in
    // some inflated layouts.
    micButton?.isChecked = micOn
  }

  internal fun handleUpdateCameraStatus(cameraOn: Boolean) {
    LanvarioLog.logInfo(TAG, "Updating camera status to $cameraOn")
    cameraButton?.isChecked = cameraOn
  }

  internal fun handleUpdateSpeakerStatus(speakerOn: Boolean) {
    speakerButton?.isChecked = speakerOn
  }

  internal fun handleRemoteMicrophoneStatusUpdate(active: Boolean) {
    // Shows the muted calling indicator when the remote microphone is inactive.
    callingIcon.setImageResource(if (active) {
      R.drawable.icon_calling_indicator
    }
                                 else {
                                   R.drawable.ic_calling_mute_indicator
                                 })
  }

  internal fun handleUiStateChange(uiState: CallControlViewModel.UiState) {
    // Each part is redrawn only when it differs from currentUiState; on the first state every
    // comparison differs. The button layout is set up before the call status, so handleCallStatus
    // finds the inflated mic and camera buttons.
    if (currentUiState?.pillButtonState != uiState.pillButtonState) {
      populateAvatarView(uiState.pillButtonState)
    }
    if (currentUiState?.avatarName != uiState.avatarName) {
      avatarName.text = uiState.avatarName
    }
    if (currentUiState?.buttonLayout != uiState.buttonLayout) {
      setupButtonLayout(uiState.buttonLayout, uiState.videoOnly)
    }
    // The snackbar appears on the first state, or when video-only changes to true. Example: states
    // with videoOnly true, true, false, true show it twice.
    if ((currentUiState == null || currentUiState?.videoOnly != uiState.videoOnly) && uiState.videoOnly) {
      showVideoOnlySnackbar(fromClick = false)
    }
    if (currentUiState?.remoteCallStatus != uiState.remoteCallStatus) {
      handleCallStatus(uiState.remoteCallStatus)
    }

    if (currentUiState == null && hasCameraNotchCutout && uiState.buttonLayout != ButtonLayout.CALLING) {
      // On the first state, force the collapsed scene for the current orientation
      // so the notch variant of the layout is applied.
      motionCallControlContainer.transitionToState(getSceneIdForOrientation(currentOrientation))
    }

    // Applied on every state, not only when it changes.
    switchCameraButton.visibility =
      if (uiState.switchCameraButtonVisible) View.VISIBLE else View.GONE

    // Stored last, so every comparison above is made against the previous state.
    currentUiState = uiState
  }

  internal fun handleUiVisible(uiVisible: Boolean) {
    // INVISIBLE hides the container but keeps its place in the layout.
    motionCallControlContainer.visibility = if (uiVisible) View.VISIBLE else View.INVISIBLE
  }

  internal fun handleDialogData(dialogData: CallControlViewModel.DialogData) {
    // The when expression has no else branch, so adding a new DialogData subtype requires adding a
    // message here.
    val message = when (dialogData) {
      is RemoteUserNotFound -> R.string.remote_lanvario_user_not_found_error_message
      is InvitationRejected -> R.string.remote_lanvario_invitation_rejected_error_message
      is InvitationTimedOut -> R.string.remote_lanvario_invitation_timed_out_error_message
      is UnknownError -> R.string.remote_lanvario_general_error_message
    }

    displayDialog(
      title = getString(R.string.remote_lanvario_error_title),
      message = getString(message),
      onDismiss = dialogData.onDismiss
    )
  }

  internal fun handleShowCallUi(show: Boolean) {
    // When the UI is expanded, its buttons are enabled and the orientation sensor stops; when it
    // is collapsed, the reverse happens.
    setCallControlButtonsEnabled(show)
    setSensorListener(!show)

    val isShown = motionCallControlContainer.currentState == R.id.pill_expanded
    // The transition runs only if the shown scene is wrong, so repeated calls with the same value
    // change nothing.
    if (isShown != show) {
      if (show) {
        motionCallControlContainer.transitionToState(R.id.pill_expanded)
      }
      else {
        // The local orientation is reset before the view model is told. If the view model sends
        // PORTRAIT back through orientationValue, handleOrientationUpdate sees no change and does
        // nothing.
        currentOrientation = PORTRAIT
        viewModel.updateOrientationValue(PORTRAIT)
        motionCallControlContainer.transitionToState(getSceneIdForOrientation(PORTRAIT))
      }
    }
  }

  private fun setCallControlButtonsEnabled(expanded: Boolean) {
    backToCallButton?.let { enable(it, expanded) }
    micButton?.let { enable(it, expanded) }
    speakerButton?.let { enable(it, expanded) }
    cameraButton?.let { enable(it, expanded) }
    helpButton?.let { enable(it, expanded) }
    addPersonButton?.let { enable(it, expanded) }
    recordButton?.let { enable(it, expanded) }
    endCallButton?.let { enable(it, expanded) }

    // The pill duration text works the opposite way: it is clickable only while collapsed, when
    // tapping it expands the UI.
    pillDurationTextView?.let { enable(it, !expanded) }
  }

  private fun enable(view: View, enabled: Boolean) {
    // Both flags are set, so a disabled view neither reacts to clicks nor takes them.
    view.isEnabled = enabled
    view.isClickable = enabled
  }

  private fun fadeInView(view: View) {
    // Views that are already visible are left alone. setListener(null) clears any end listener
    // left by fadeOutView on this view's animator, which would otherwise hide the view when the
    // fade-in ends.
    if (view.visibility != View.VISIBLE) {
      view.alpha = 0f
      view.visibility = View.VISIBLE
      view.animate()
        .alpha(1f)
        .setDuration(resources.getInteger(R.integer.call_buttons_fade_duration).toLong())
        .setListener(null)
        .start()
    }
  }

  private fun fadeOutView(view: View?) {
    // Null or already-gone views are skipped. The view becomes GONE only when the fade ends, so it
    // stays visible while fading out.
    if (view != null && view.visibility != View.GONE) {
      view.animate()
        .alpha(0f)
        .setDuration(resources.getInteger(R.integer.call_buttons_fade_duration).toLong())
        .setListener(object : AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator?) {
            view.visibility = View.GONE
          }
        })
        .start()
    }
  }

  private fun setupCallAnimations() {
    // Both animators loop through the listener below, which restarts the set from onAnimationEnd
    // unless cancel came first.
    val lanvarioAvatarAnim =
      AnimatorInflater.loadAnimator(context, R.animator.call_avatar_anim) as AnimatorSet
    val circleAnim =
      AnimatorInflater.loadAnimator(context, R.animator.call_circle_anim) as AnimatorSet
    val animListener = object : AnimatorListenerAdapter() {
      // Tracks whether the current run was cancelled, because onAnimationEnd also fires after a
      // cancel.
      private var canceled = false
      override fun onAnimationCancel(animation: Animator) {
        canceled = true
        // Ending the child animators moves their targets to final values instead of leaving them
        // partway through.
        lanvarioAvatarAnim.end()
        circleAnim.end()
      }

      @Override
      override fun onAnimationStart(animation: Animator) {
        canceled = false
      }

      @Override
      override fun onAnimationEnd(animation: Animator) {
        if (!canceled) {
          animation.start()
        }
        // Restores the circle to full opacity after each run or cancel.
        animCircle.alpha = 1f
      }
    }
    // The targets are the avatar image and the circle behind it, so the calling pulse moves both
    // together.
    lanvarioAvatarAnim.setTarget(avatarImage)
    circleAnim.setTarget(animCircle)
    callingAnimatorSet = AnimatorSet().apply {
      addListener(animListener)
      playTogether(lanvarioAvatarAnim, circleAnim)
    }
  }

  private lateinit var edgeSwipeGestureListener: EdgeSwipeGestureListener
  private var toolsButtonAreaHeightPx: Int = 0

  override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    // Accuracy changes are not needed here
  }

  override fun onSensorChanged(event: SensorEvent) {
    val newRotationDegree = calculateNewRotationDegree(event)
    // The current orientation is passed along with the new angle. Only a change is reported to the
    // view model, and currentOrientation itself changes only when handleOrientationUpdate applies
    // the emitted value.
    val newOrientation = calculateRoundedRotation(newRotationDegree, currentOrientation)
    if (newOrientation != currentOrientation) {
      viewModel.updateOrientationValue(newOrientation)
    }
  }

  private fun setSensorListener(listening: Boolean) {
    Log.d(TAG, "Setting sensor listener to listening as $listening")
    // Registers the default accelerometer at normal rate. Unregistering stops this listener for
    // all sensors.
    if (listening) {
      sensorManager.registerListener(this,
                                     sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                     SensorManager.SENSOR_DELAY_NORMAL)
    }
    else {
      sensorManager.unregisterListener(this)
    }
  }

}
