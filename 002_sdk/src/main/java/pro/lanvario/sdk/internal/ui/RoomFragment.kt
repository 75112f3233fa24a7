/*
 * Hosts a room screen and keeps its child fragments in line with what the view model asks for.
 * onCreate builds the view model and subscribes to its streams for AR errors, room exit, GPS
 * requests and camera visibility. Each onResume combines the active components with the ARCore
 * availability check, and every emission runs syncActiveComponents, which adds, removes or
 * replaces the call-control, video (Camera2Fragment or ArFragment) and tutorial children in one
 * transaction. A GPS request runs a dialog, then the permission flow, then a last-known or
 * one-shot fused location, then a geocoding lookup on a worker thread, and reports the result back
 * to the view model. arUpdateStatus records the outcome of the ARCore install prompt, so each
 * fragment instance shows it at most once.
 */
package pro.lanvario.sdk.internal.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.ar.core.ArCoreApk
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.withLatestFrom
import java.io.IOException
import org.koin.android.ext.android.get
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf
import pro.lanvario.model.proto.WallItem
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.BackPressDispatcher
import pro.lanvario.sdk.internal.FeatureChecks
import pro.lanvario.sdk.internal.ar.ui.ArFragment
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.applicationName
import pro.lanvario.sdk.internal.extensions.displayDialog
import pro.lanvario.sdk.internal.extensions.showPermissionRationaleDialog
import pro.lanvario.sdk.internal.extensions.showSettingsDialog
import pro.lanvario.sdk.internal.extensions.showTwoButtonDialog
import pro.lanvario.sdk.internal.extensions.toFormattedString
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.logging.LanvarioLog
import pro.lanvario.sdk.internal.model.RoomComponents
import pro.lanvario.sdk.internal.model.shouldShowCamera
import pro.lanvario.sdk.internal.telecom.LanvarioDisconnectCause
import pro.lanvario.sdk.internal.tutorial.ui.TutorialFragment

/**
 * Root Fragment that represents a room.
 */
class RoomFragment : Fragment(),
    LanvarioKoinComponent {
    companion object {
        private val TAG = RoomFragment::class.java.simpleName

        /**
         * Marks this fragment's location permission request; results with any other code are
         * passed to super in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 344
        /**
         * Private preferences file that holds only the denial flag below.
         */
        private const val LOCATION_SHARED_PREF_NAME = "LocationSharedPrefs"
        /**
         * Set to true once the user denies location; from then on requestLocationPermissions shows
         * the settings dialog and rejects at once instead of asking the system again.
         */
        private const val KEY_LOCATION_PERMISSION_DENIED = "LocationPermissionDenied"

        /**
         * The same args bundle is later handed to the view model and copied onto
         * CallControlFragment.
         */
        @JvmStatic
        fun newInstance(args: Bundle?) = RoomFragment().apply { arguments = args }
    }

    /**
     * Created in onCreate; every stream subscription and every location result goes through it.
     */
    private lateinit var roomViewModel: RoomViewModel

    private lateinit var permissionSharedPreferences: SharedPreferences

    /**
     * Set in onCreate; read by sendCurrentLocation and requestLocation, and detached from
     * locationCallback in onDestroy.
     */
    internal lateinit var locationProviderClient: FusedLocationProviderClient

    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    /**
     * Not written to onSaveInstanceState, so a recreated fragment starts again at NOT_PROMPTED.
     */
    private var arUpdateStatus = ArUpdateStatus.NOT_PROMPTED

    override fun onCreate(savedInstanceState: Bundle?) {
        // The view model gets the fragment arguments and the saved state, which carries whatever
        // saveState put into the bundle in onSaveInstanceState.
        roomViewModel = getViewModel { parametersOf(arguments, savedInstanceState) }

        super.onCreate(savedInstanceState)

        locationProviderClient = LocationServices.getFusedLocationProviderClient(requireContext())

        (requireActivity() as BackPressDispatcher).addBackPressCallback(this) {
            roomViewModel.onBackPressed()
        }

        // One high-accuracy request object, reused by every requestLocation call.
        locationRequest = LocationRequest.create().apply { priority = LocationRequest.PRIORITY_HIGH_ACCURACY }
        // Serves one-shot fixes: the first non-empty result is sent and the updates are removed.
        // An empty result reports an error and leaves the updates registered.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                with(locationResult) {
                    // The safe call makes a null result count as empty as well.
                    if (this?.locations.isNullOrEmpty()) {
                        sendLocationError()
                    } else {
                        // lastLocation is the newest fix in the delivered batch.
                        sendLocationFulfilled(lastLocation)
                        locationProviderClient.removeLocationUpdates(
                            this@RoomFragment.locationCallback
                        )
                    }
                }
            }
        }

        permissionSharedPreferences =
            requireContext().getSharedPreferences(LOCATION_SHARED_PREF_NAME, Context.MODE_PRIVATE)

        // withLatestFrom pairs each AR error with the newest component set; an error emitted
        // before activeComponents has emitted anything is dropped.
        roomViewModel.arUnavailableException
            .withLatestFrom(roomViewModel.activeComponents)
            .uiSubscribe(this, { handleViewModelError(it) }) { (_, activeComponents) ->
                handleArUnavailableException(activeComponents)
            }

        // Every exit event ends in finishing the host activity, sometimes after an error dialog.
        roomViewModel.roomExitCode
            .uiSubscribe(this, { handleViewModelError(it) }) { roomExit ->
                handleRoomExit(roomExit.code)
            }

        // Each emission opens a new permission dialog; its payload is not used.
        roomViewModel.gpsRequest
            .uiSubscribe(this, { LanvarioLog.logError(TAG, "Error subscribing to gps requests", it) }) { handleGpsRequest() }

        // Only toggles the video container's visibility; the child fragment stays attached.
        roomViewModel.showCameraView
            .uiSubscribe(this, { LanvarioLog.logError(TAG, "Error subscribing to camera view updates.", it) }) {
                handleCameraViewUpdates(it)
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.room_fragment, container, false)


    override fun onResume() {
        super.onResume()

        // Subscribed again on each resume. The ARCore check is a single value turned into an
        // observable, so within one subscription each new component set is synced against the same
        // availability.
        Observables.combineLatest(
            roomViewModel.activeComponents,
            get<FeatureChecks>().checkArCore().toObservable()
        )
            .uiSubscribe(this, { handleViewModelError(it) }) { (activeComponents, arAvailability) ->
                syncActiveComponents(activeComponents, arAvailability)
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The view model's state is merged into the bundle that later comes back to onCreate.
        outState.putAll(roomViewModel.saveState())
    }

    override fun onDestroy() {
        // Stops pending updates so the callback cannot fire after the fragment is gone.
        locationProviderClient.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    /**
     * Logs the error and lets the view model decide how to react.
     */
    private fun handleViewModelError(e: Throwable) {
        LanvarioLog.logError(TAG, "Got an error from RoomViewModel", e)

        roomViewModel.onException(e)
    }

    /**
     * Builds a single transaction for all three containers and commits it only when at least one
     * operation was added.
     */
    private fun syncActiveComponents(
        components: RoomComponents,
        arAvailability: ArCoreApk.Availability
    ) {
        childFragmentManager.beginTransaction().apply {
            syncFragment(
                R.id.callControlFragmentContainer,
                components.callControls
            ) { CallControlFragment().apply { arguments = this@RoomFragment.arguments } }

            // A video fragment is replaced only when the existing one faces the wrong way.
            // Example: the subject is WORLD and a Camera2Fragment with CAMERA_DIRECTION_PERSON is
            // shown, so it is replaced; an ArFragment is replaced only when the subject turns to
            // PERSON.
            var replaceVideoFragment = false
            val videoFragment = childFragmentManager.findFragmentById(R.id.videoFragmentContainer)
            if (videoFragment is Camera2Fragment) {
                replaceVideoFragment = components.cameraSubject == WallItem.VideoTrack.CameraSubject.PERSON && videoFragment.cameraDirection == CameraDirection.CAMERA_DIRECTION_WORLD ||
                        components.cameraSubject == WallItem.VideoTrack.CameraSubject.WORLD && videoFragment.cameraDirection == CameraDirection.CAMERA_DIRECTION_PERSON
            } else if (videoFragment is ArFragment) {
                replaceVideoFragment =
                    components.cameraSubject == WallItem.VideoTrack.CameraSubject.PERSON
            }

            // A person camera never uses AR, and a device without AR support always falls back to
            // Camera2.
            if (components.cameraSubject == WallItem.VideoTrack.CameraSubject.PERSON
                || !arAvailability.isSupported
            ) {
                syncFragment(
                    R.id.videoFragmentContainer,
                    components.shouldShowCamera(),
                    replaceFragment = replaceVideoFragment
                ) {
                    // True asks for the person-facing camera.
                    Camera2Fragment.newInstance(components.cameraSubject == WallItem.VideoTrack.CameraSubject.PERSON)
                }
            } else if (arAvailability == ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD || arAvailability == ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED) {
                // The prompt is shown once; PROMPT_ACCEPTED, PROMPT_DECLINED and
                // REVERTED_TO_CAMERA2 all skip it on later syncs.
                if (arUpdateStatus == ArUpdateStatus.NOT_PROMPTED) {
                    // Ask the user to install or update ARCore.
                    showTwoButtonDialog(
                        getString(R.string.dialog_ar_update_title),
                        if (components.tutorial) getString(R.string.dialog_ar_update_message_required) else getString(R.string.dialog_ar_update_message_optional),
                        getString(R.string.dialog_ar_update_button_positive_update_ar_core),
                        arUpdateDialogPositiveButtonListener(components.shouldShowCamera()),
                        if (components.tutorial) {
                            getString(R.string.dialog_ar_update_button_negative_cancel)
                        } else {
                            getString(R.string.dialog_ar_update_button_negative_continue_without_arcore)
                        },
                        if (components.tutorial) {
                            arUpdateNegativeButtonCancelListener()
                        } else {
                            arUpdateNegativeButtonListener(components.shouldShowCamera())
                        }
                    )
                } else if (components.tutorial) {
                    // Do nothing and wait for the user to upgrade or cancel the session.
                } else {
                    // If we're not supposed to show the tutorial then we can gracefully continue with
                    // the Camera2 fragment instead of exiting the room.
                    syncFragment(
                        R.id.videoFragmentContainer,
                        components.shouldShowCamera(),
                        replaceFragment = arUpdateStatus != ArUpdateStatus.REVERTED_TO_CAMERA2
                    ) { Camera2Fragment() }

                    // Save that we've already created and removed one fragment so that we don't run this
                    // again for this room session.
                    arUpdateStatus = ArUpdateStatus.REVERTED_TO_CAMERA2
                }
            } else {
                // AR is supported and usable here, so the video container holds an ArFragment.
                syncArFragment(components.shouldShowCamera(), replaceFragment = replaceVideoFragment)
            }

            // The tutorial becomes the primary navigation fragment only when it is newly added.
            syncFragment(
                R.id.tutorialFragmentContainer,
                components.tutorial,
                primaryNavigationFragment = true
            ) { TutorialFragment.newInstance(components.startingTutorialId) }

            // Committing an empty transaction is skipped.
            if (!isEmpty) commit()
        }
    }

    /**
     * Sets PROMPT_ACCEPTED, so a later sync that still finds ARCore out of date takes the tutorial
     * wait branch or, outside tutorial mode, the Camera2 branch with replace set.
     */
    private fun arUpdateDialogPositiveButtonListener(showFragment: Boolean) =
        DialogInterface.OnClickListener { _, _ ->
            arUpdateStatus = ArUpdateStatus.PROMPT_ACCEPTED
            // No replace flag is passed, so a fragment already in the video container stays.
            // ArFragment is added only when the container is empty.
            childFragmentManager.beginTransaction().apply {
                // Runs in its own transaction, apart from the sync that opened the dialog.
                syncArFragment(showFragment)
                commit()
            }
        }

    /**
     * Offered only outside tutorial mode; the room goes on with the plain camera.
     */
    private fun arUpdateNegativeButtonListener(showFragment: Boolean) =
        DialogInterface.OnClickListener { _, _ ->
            // Continue with basic camera fragment.
            childFragmentManager.beginTransaction().apply {
                // Without the replace flag, Camera2Fragment is added only when the container is
                // empty.
                syncFragment(R.id.videoFragmentContainer, showFragment) {
                    Camera2Fragment()
                }
                commit()
            }
            // Later non-tutorial syncs then keep the current video fragment instead of replacing
            // it again.
            arUpdateStatus = ArUpdateStatus.REVERTED_TO_CAMERA2
        }

    /**
     * Offered only in tutorial mode, where the room cannot go on without ARCore, so declining
     * leaves the room.
     */
    private fun arUpdateNegativeButtonCancelListener() =
        DialogInterface.OnClickListener { _, _ ->
            arUpdateStatus = ArUpdateStatus.PROMPT_DECLINED
            // Leaves with the Canceled disconnect cause.
            roomViewModel.exitRoom(cause = LanvarioDisconnectCause.Canceled)
        }

    /**
     * Keeps the child in a container in line with the flags. No fragment and show: the factory
     * fragment is added. A fragment and not show: it is removed. A fragment, show and replace: the
     * old one is removed and a new one added in the same transaction.
     */
    private fun FragmentTransaction.syncFragment(
        @IdRes containerViewId: Int,
        showFragment: Boolean,
        primaryNavigationFragment: Boolean = false,
        replaceFragment: Boolean = false,
        fragmentFactory: () -> Fragment
    ) {
        // Looked up once, before any operation on this transaction, so removals added earlier in
        // it are not seen here.
        val existingFragment = childFragmentManager.findFragmentById(containerViewId)

        // Example: a fragment is present, show is true and replace is false, so neither branch
        // runs and the fragment is kept.
        if (existingFragment != null && (!showFragment || replaceFragment)) {
            Log.d(TAG, "Removing fragment: ${existingFragment.javaClass.simpleName}")
            remove(existingFragment)
        }
        // When replacing, the removal above and this add sit in the same transaction, so the
        // container is never left empty after the commit.
        if (showFragment && (existingFragment == null || replaceFragment)) {
            val newFragment = fragmentFactory()
            Log.d(TAG, "Adding fragment: ${newFragment.javaClass.simpleName}")
            add(containerViewId, newFragment).apply {
                if (primaryNavigationFragment) {
                    setPrimaryNavigationFragment(newFragment)
                }
            }
        }
    }

    /**
     * Only "lanvario:error" shows a dialog first; the activity finishes from the dialog callback.
     */
    private fun handleRoomExit(exitCode: String) {
        Log.i(TAG, "Room exiting with code: $exitCode")
        when (exitCode) {
            "lanvario:error" -> {
                displayDialog(
                    title = getString(R.string.unexpected_error_title),
                    message = getString(R.string.unexpected_error_message)
                ) {
                    finishActivity(exitCode)
                }
            }
            else -> {
                finishActivity(exitCode)
            }
        }
    }

    private fun finishActivity(exitCode: String) {
        requireActivity().run {
            // The result is always RESULT_OK; callers tell outcomes apart by the exit code extra.
            setResult(Activity.RESULT_OK,
                Intent().putExtra("pro.lanvario.sdk.EXTRA_EXIT_CODE", exitCode))
            finish()
        }

    }

    /**
     * Counts as granted only if both fine and coarse location are granted.
     */
    private fun checkLocationPermissionsGranted() =
        ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /**
     * The dialog cannot be cancelled, so each request ends in either the send path or a rejection.
     */
    private fun handleGpsRequest() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_location_permission_title)
            .setMessage(getString(R.string.dialog_location_allowed_send_gps_message_format, requireContext().applicationName()))
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_send_location) { _, _ ->
                if (checkLocationPermissionsGranted()) {
                    sendCurrentLocation()
                } else {
                    requestLocationPermissions()
                }
            }
            .setNegativeButton(R.string.dialog_button_dismiss) { _, _ ->
                sendLocationRejected()
            }
            .create().show()
    }

    /**
     * Picks between the rationale dialog, the settings dialog with an immediate rejection, and a
     * direct system request.
     */
    private fun requestLocationPermissions() {
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            requireActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Depends only on the fine location permission.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.")

            showPermissionRationaleDialog(
                getString(R.string.dialog_location_permission_title),
                String.format(
                    getString(R.string.dialog_location_permission_rationale_format),
                    requireContext().applicationName()
                ),
                DialogInterface.OnClickListener { _, _ ->
                    // User pressed the "Request" button.
                    // Request permission. It's possible this can be auto answered if device policy sets the permission in a
                    // given state or the user denied the request previously with a flag to never ask again.
                    requestPermissions(
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                        REQUEST_PERMISSIONS_REQUEST_CODE
                    )
                }
            )
        } else {
            Log.i(TAG, "Requesting permission")
            // A stored denial skips the system request entirely; the user is sent to the settings
            // and the request is rejected at once.
            if (permissionSharedPreferences.getBoolean(KEY_LOCATION_PERMISSION_DENIED, false)) {
                showSettingsDialog(
                    title = getString(R.string.dialog_location_permission_title),
                    message = String.format(
                        getString(R.string.dialog_location_permission_denied_rationale_settings_format),
                        requireContext().applicationName()
                    )
                )

                sendLocationRejected()
            } else {
                // Request permission. It's possible this can be auto answered if device policy sets the permission in a
                // given state or the user denied the request previously with a flag to never ask again.
                requestPermissions(
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                    REQUEST_PERMISSIONS_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Only grantResults[0] is checked, which is fine location because it comes first in the
     * requested array.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.i(TAG, "onRequestPermissionResult")

        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result counts as a rejection.
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request
                // is cancelled and you receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.")
                sendLocationRejected()
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission was granted.
                sendCurrentLocation()
            } else {
                // Permission denied. Remember it so later requests point the user to the settings.
                with(permissionSharedPreferences.edit()) {
                    putBoolean(KEY_LOCATION_PERMISSION_DENIED, true)
                    // apply writes the flag in the background, and the next
                    // requestLocationPermissions call reads it.
                    apply()
                }
                sendLocationRejected()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Routes through syncFragment for the video container. The factory throws below API level N,
     * but only when a new fragment would actually be created.
     */
    private fun FragmentTransaction.syncArFragment(
        showFragment: Boolean,
        replaceFragment: Boolean = false
    ) =
        syncFragment(R.id.videoFragmentContainer, showFragment, replaceFragment = replaceFragment) {
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> ArFragment()
                else -> throw IllegalStateException("Requested to add an AR fragment but API level is ${Build.VERSION.SDK_INT}")
            }
        }

    internal fun sendLocationFulfilled(location: Location) {
        // Geocoding is a blocking call, so it runs on a worker thread and the result is delivered
        // on the main thread. The address is null when no match is found or the lookup fails.
        val mainHandler = Handler(Looper.getMainLooper())
        // Each call starts its own thread.
        Thread {
            // requireContext inside the lookup throws IllegalStateException once the fragment is
            // detached.
            val address = try {
                getAddressFromLocation(location)
            } catch (e: IllegalStateException) {
                // The fragment is no longer attached, so no context is available for the lookup.
                null
            }
            // The view model is always called on the main thread, with or without an address.
            mainHandler.post { roomViewModel.sendLocationFulfilled(location, address) }
        }.start()
    }

    private fun sendLocationRejected() {
        Log.d(TAG, "Sending GPS rejected")
        // Tells the view model the user refused to share a location.
        roomViewModel.sendLocationRejected()
    }

    internal fun sendLocationError() {
        Log.d(TAG, "Sending GPS error")
        // Tells the view model that no location could be obtained.
        roomViewModel.sendLocationError()
    }

    /**
     * First checks availability, then the cached last location, and falls back to a one-shot
     * request when there is no location or no cached fix. A SecurityException sends the user back
     * through the permission flow.
     */
    private fun sendCurrentLocation() {
        try {
            locationProviderClient.locationAvailability.addOnSuccessListener { locationAvailability ->
                if (locationAvailability.isLocationAvailable) {
                    // The last location is null when the provider has no cached fix.
                    locationProviderClient.lastLocation
                        .addOnSuccessListener { location: Location? ->
                            location?.let {
                                sendLocationFulfilled(it)
                            } ?: run {
                                requestLocation()
                            }
                        }
                        .addOnFailureListener {
                            sendLocationError()
                        }
                } else {
                    requestLocation()
                }
            }.addOnFailureListener {
                sendLocationError()
            }
        } catch (e: SecurityException) {
            requestLocationPermissions()
        }
    }

    internal fun requestLocation() {
        try {
            // Results arrive in locationCallback, which removes itself after the first non-empty
            // fix.
            locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null /* Looper */)
        } catch (unlikely: SecurityException) {
            requestLocationPermissions()
        }
    }

    /**
     * Asks for at most one match and formats the first one; an empty or null list gives null.
     */
    private fun getAddressFromLocation(location: Location): String? {
        return try {
            val geocoder = Geocoder(requireContext())
            val addressList = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            addressList?.firstOrNull()?.toFormattedString()
        } catch (e: IOException) {
            LanvarioLog.logError(TAG, "Error getting address from location", e)
            null
        }
    }

    /**
     * INVISIBLE keeps the container's layout space while it is hidden.
     */
    private fun handleCameraViewUpdates(showCameraView: Boolean) {
        if (showCameraView) {
            requireView().findViewById<FrameLayout>(R.id.videoFragmentContainer).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.videoFragmentContainer).visibility = View.INVISIBLE
        }
    }

    /**
     * The tutorial overlay is hidden in picture-in-picture and shown again when that mode ends.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        requireView().findViewById<FrameLayout>(R.id.tutorialFragmentContainer).visibility =
            if (isInPictureInPictureMode) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Acts only in tutorial mode; in other modes the error has no effect here.
     */
    private fun handleArUnavailableException(components: RoomComponents) {
        if (components.tutorial) {
            displayDialog(
                title = getString(R.string.dialog_ar_update_title_not_updated_exiting),
                message = getString(R.string.dialog_ar_update_message_not_updated_exiting),
                buttonText = getString(R.string.dialog_ar_update_button_quit)
            ) {
                // After the dialog, the room exits with the Error cause.
                roomViewModel.exitRoom(
                    exitCode = "lanvario:room:exit",
                    cause = LanvarioDisconnectCause.Error
                )
            }
        }
    }

    /**
     * States of the ARCore update prompt; only NOT_PROMPTED lets syncActiveComponents show it.
     */
    private enum class ArUpdateStatus {
        /**
         * Initial state; the next sync that finds ARCore missing or too old shows the prompt.
         */
        NOT_PROMPTED,
        /**
         * The user chose to install or update ARCore.
         */
        PROMPT_ACCEPTED,
        /**
         * The user cancelled in tutorial mode, and the room is exiting.
         */
        PROMPT_DECLINED,
        /**
         * Camera2Fragment has been placed instead of AR, so later syncs do not replace it again.
         */
        REVERTED_TO_CAMERA2
    }
}
