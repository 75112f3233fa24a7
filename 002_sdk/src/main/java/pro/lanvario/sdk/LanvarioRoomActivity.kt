package pro.lanvario.sdk

import android.animation.Animator
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import com.airbnb.lottie.LottieAnimationView
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import org.koin.core.inject
import pro.lanvario.sdk.internal.BackPressDispatcher
import pro.lanvario.sdk.internal.BackPressDispatcherImpl
import pro.lanvario.sdk.internal.SessionController
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.isInCall
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.RoomSetupState
import pro.lanvario.sdk.internal.telecom.IncomingCallInfo
import pro.lanvario.sdk.internal.ui.RoomFragment
import android.util.Rational
import android.view.Window

internal class LanvarioRoomActivity : FragmentActivity(),
    LanvarioKoinComponent, EdgeSwipeListener, BackPressDispatcher by BackPressDispatcherImpl() {

    companion object {
        internal val TAG = LanvarioRoomActivity::class.java.simpleName
        internal const val INCOMING_CALL_INFO = "pro.lanvario.sdk.INCOMING_CALL_INFO"
        internal fun createIntentForIncomingCall(context: Context, incomingCallInfo: IncomingCallInfo) =
            Intent().apply {
                setClass(context, LanvarioRoomActivity::class.java)
                putExtra(INCOMING_CALL_INFO, incomingCallInfo)
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
                // NO_USER_ACTION keeps this system-driven launch from counting as the user leaving
                // the current front activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_USER_ACTION
            }
    }

    private val audioManager by lazy { getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    /**
     * Losing focus releases it and clears the call volume stream; regaining it runs the same setup
     * as onResume.
     */
    private val afChangeListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> tearDownAudio()
                AudioManager.AUDIOFOCUS_GAIN -> initializeAudio()
            }
        }
    }

    // System UI management on edge swipes.
    private val handler = Handler()
    private var hideSystemUiRunnable: Runnable = object : Runnable {
        override fun run() {
            hideSystemUiSticky()
        }
    }


    private val sessionController by inject<SessionController>()
    private val compositeDisposable = CompositeDisposable()
    /**
     * Built only when SDK_INT is above 26; initializeAudio and tearDownAudio use the same check,
     * so the throwing branch is not reached from them.
     */
    private val focusRequest by lazy {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                setAudioAttributes(AudioAttributes.Builder().run {
                    setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    build()
                })
                setOnAudioFocusChangeListener(afChangeListener)
                build()
            }
        } else {
            throw IllegalStateException("Trying to use AudioFocusRequest below minimum API 26")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)

        /*
            SHORT_EDGES renders into the cutout areas on short edges of the device.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        setContentView(R.layout.room_activity)

        // Handles displaying Lanvario's logo and initializing to the RoomFragment.
        // The Activity can be started from the background, so it controls the initialization flow.

        // Incoming Call: display calling ui until call is ready to dial out to customer.
        if (intent.hasExtra(INCOMING_CALL_INFO)) {
            turnScreenOnAndKeyguardOff()

            // hasExtra was checked above, but a missing or wrongly typed value still comes back
            // null and throws here.
            val incomingCallInfo = intent.getParcelableExtra<IncomingCallInfo>(INCOMING_CALL_INFO)!!
            sessionController.updateRoomSetupState(RoomSetupState.IncomingCall(incomingCallInfo))
            findViewById<LottieAnimationView>(R.id.lanvarioLogoAnimation).visibility = View.GONE
            // Incoming calls skip the logo wait and show the room as soon as its scope is open.
            sessionController.openIncomingCallRoom(incomingCallInfo).subscribeBy(
                onError = {
                    LanvarioLog.logError(TAG, "Failed to open the incoming call's room.", it)
                    finish()
                },
                onSuccess = { startRoomFragment(savedInstanceState) }
            ).addTo(compositeDisposable)
        } else {
            startRoomFragmentWhenReady(savedInstanceState) // Outgoing Call: load logo until room setup takes place.
        }
    }

    // Occurs if an incoming call creates the Activity. Turns the screen on and dismisses the keyguard.
    private fun turnScreenOnAndKeyguardOff() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without a callback the result is not observed; on a secure keyguard the user still
            // has to unlock.
            keyguardManager.requestDismissKeyguard(this, null)
        }
    }

    // Room setup takes place while Logo animates and the RoomFragment isn't initialized yet. If an Incoming Call wants to display calling,
    // we show the calling screen. If room setup ends in any other state, we close the activity.
    private fun startRoomFragmentWhenReady(savedInstanceState: Bundle?) {
        // RoomFragment is added only when the logo animation ends, so on this path nothing appears
        // until stopLogoAnimation has let the current play finish.
        findViewById<LottieAnimationView>(R.id.lanvarioLogoAnimation).addAnimatorListener(createLogoAnimationListener {
            findViewById<LottieAnimationView>(R.id.lanvarioLogoAnimation).visibility = View.GONE
            startRoomFragment(savedInstanceState)
        })
        // Only the first state other than NotSetup is acted on; take(1) ends the subscription
        // after it, and onDestroy disposes it if setup never gets that far.
        sessionController.roomSetupState.filter { it != RoomSetupState.NotSetup }
            .distinctUntilChanged()
            .take(1)
            .subscribeBy(
                onError = {
                    LanvarioLog.logError(TAG, "Room setup failed to complete.", it)
                    finish()
                },
                onNext = {
                    when (it) {
                        is RoomSetupState.Setup,
                        is RoomSetupState.IncomingCall -> { // When outgoing call setup is complete or incoming call has a pending setup, stop animating.
                            stopLogoAnimation()
                        }
                        else -> finish() // Room setup errored, close the Activity.
                    }
                }
            ).addTo(compositeDisposable)
    }

    private fun startRoomFragment(savedInstanceState: Bundle?) {
        // After recreation the fragment manager restores RoomFragment itself; adding it again here
        // would put a second one in the container.
        if (savedInstanceState == null) {
            val frag = RoomFragment.newInstance(intent.extras)
            supportFragmentManager
                .beginTransaction()
                .setPrimaryNavigationFragment(frag)
                .replace(R.id.roomContainer, frag)
                .commit()
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        Log.d(TAG, "User Wants to Leave ")

        // Leaving the activity by user action, such as pressing Home, moves the call into
        // picture-in-picture where the device supports it.
        enterPictureInPictureModeIfSupported()
    }

    /**
     * Handles window transition into picture in picture when the user leaves
     * the activity while the call UI is running.
     */
    private fun enterPictureInPictureModeIfSupported() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(window.widthToHeightRatio()) // Size of PiP window; supported sizes defined by platform
                .build()
            enterPictureInPictureMode(params)
        }
    }

    override fun onBackPressed() {
        // Registered back handlers get the first chance; the default behaviour runs only if none
        // consumed the press.
        if (!dispatchBackPressed()) {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // Room Activity has fixed orientation to enforce vertical display.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        initializeAudio()
    }

    override fun onPause() {
        tearDownAudio()
        handler.removeCallbacks(hideSystemUiRunnable)
        super.onPause()
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Below O the task lookup is skipped and the activity just finishes.
     */
    override fun finish() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            super.finish()
            return
        }

        val task = getLauncherTask()

        // With no launcher task, or when this activity already runs in it, a plain finish returns
        // to the app's own stack.
        if (task == null || currentTaskIsLauncherTask(task)) {
            super.finish()
        } else {
            if (!isInPictureInPictureMode) {
                // current task is *not* the launcher task and isn't in PiP:
                // move the launcher task to the front.
                task.moveToFront()
            }
            // In a separate task, as when launched with FLAG_ACTIVITY_NEW_TASK for an incoming
            // call, the whole task is removed so it does not stay in recents.
            finishAndRemoveTask()
        }
    }

    private fun getLauncherTask(): ActivityManager.AppTask? {
        val activityManager =
            applicationContext.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager

        // Picks the first app task whose base intent has CATEGORY_LAUNCHER; categories can be
        // null, which counts as no match.
        activityManager.appTasks.find {
            it.taskInfo.baseIntent.categories?.contains(Intent.CATEGORY_LAUNCHER) == true
        }?.let { task ->
            return task
        }

        return null
    }

    private fun currentTaskIsLauncherTask(task: ActivityManager.AppTask): Boolean {
        // taskInfo.taskId is used from Q on; older versions only have the deprecated id field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            task.taskInfo.taskId == taskId
        } else {
            @Suppress("DEPRECATION")
            task.taskInfo.id == taskId
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUiSticky()
        }
    }

    override fun onEdgeSwiped() {
        showSystemUiTemporarily()
    }

    private fun showSystemUiTemporarily() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        // Re-hides the system bars after 3000 ms. hideSystemUiSticky and onPause remove the
        // pending callback, so a stale hide never runs after focus returns or the activity pauses.
        handler.postDelayed(hideSystemUiRunnable, 3000L)
    }

    private fun hideSystemUiSticky() {
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        // Any hide already posted by showSystemUiTemporarily is dropped, since the bars are hidden
        // now.
        handler.removeCallbacks(hideSystemUiRunnable)
    }

    private fun initializeAudio() {
        // The same in-call check does not guard tearDownAudio, which always resets the stream and
        // abandons focus.
        if (audioManager.isInCall()) {
            // Don't take or release audio focus if we are already in a call. This is called
            // if for example an incoming call launches us while we are in the background.
            return
        }

        // Sets the volume control stream for the call.
        volumeControlStream = AudioManager.STREAM_VOICE_CALL

        val result = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            audioManager.requestAudioFocus(focusRequest)
        } else {
            audioManager.requestAudioFocus(
                afChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN
            )
        }

        // A denied request is only logged; the call UI keeps running without audio focus.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            LanvarioLog.logError(TAG, "Audio focus request denied")
        }
    }

    private fun tearDownAudio() {
        // Returns volume keys to the default stream while the activity is paused.
        volumeControlStream = AudioManager.USE_DEFAULT_STREAM_TYPE

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            audioManager.abandonAudioFocusRequest(focusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(afChangeListener)
        }
    }

    // The repeat count decides how many times the logo plays. Set to 0 to stop playing.
    private fun stopLogoAnimation() {
        findViewById<LottieAnimationView>(R.id.lanvarioLogoAnimation)?.let {
            it.repeatCount = 0
        }
    }

    private fun createLogoAnimationListener(animationEndFunction: (() -> Unit)?): Animator.AnimatorListener {
        return object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                animationEndFunction?.invoke()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        }
    }
}

/**
 * Width over height of the decor view, e.g. 1080 wide by 1920 tall gives 1080:1920.
 */
private fun Window.widthToHeightRatio(): Rational = Rational(decorView.width, decorView.height)
