/*
 * Runs the room screen: it subscribes to view model streams in onCreate and turns each emission
 * into child fragment changes, a finished activity, camera container visibility or a
 * location-sharing flow. Active components are combined with AR availability, and one transaction
 * adds or removes the call control, video and tutorial fragments. A GPS request moves from a
 * confirmation dialog to a permission check or request, then a location availability check and one
 * high-accuracy update. The location is geocoded on a worker thread and the result is posted back
 * to the view model. A stored denial flag makes later requests show a settings dialog instead of
 * asking again.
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
import java.io.IOException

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

import io.reactivex.rxkotlin.Observables

import org.koin.android.ext.android.get
import org.koin.android.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.BackPressDispatcher
import pro.lanvario.sdk.internal.FeatureChecks
import pro.lanvario.sdk.internal.RoomComponents
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.applicationName
import pro.lanvario.sdk.internal.extensions.displayDialog
import pro.lanvario.sdk.internal.extensions.showPermissionRationaleDialog
import pro.lanvario.sdk.internal.extensions.showSettingsDialog
import pro.lanvario.sdk.internal.extensions.toFormattedString
import pro.lanvario.sdk.internal.extensions.uiSubscribe
import pro.lanvario.sdk.internal.ar.ui.ArFragment
import pro.lanvario.sdk.internal.tutorial.ui.TutorialFragment

/**
 *  A [Fragment] presenting the rest of the SDK's [Fragment]s
 */
internal class RoomFragment : Fragment(), LanvarioKoinComponent {

    /**
     * Holds the factory, the log tag, the permission request code and the preference names used by
     * the location flow.
     */
    companion object {

        internal val TAG = RoomFragment::class.java.simpleName

        @JvmStatic
        fun newInstance(args: Bundle?) = RoomFragment().apply {
            // The same bundle is later copied onto CallControlFragment and passed to the view
            // model factory, so both see identical arguments.
            arguments = args
        }

        /**
         * onRequestPermissionsResult handles only results carrying this code; any other code is
         * passed to super.
         */
        private const val REQUEST_PERMISSION_REQUEST_CODE = 344

        /**
         * Name of the private preferences file; the only key written to it is the denial flag
         * below.
         */
        private const val LOCATION_SHARED_PREF_NAME = "LocationSharedPrefs"
        /**
         * Written as true after a denied permission result; nothing in this class sets it back to
         * false, so once set, every later request goes to the settings dialog.
         */
        private const val KEY_LOCATION_PERMISSION_DENIED = "LocationPermissionDenied"
    }

    /**
     * Created in onCreate from the arguments and saved state, so the bundle produced by saveState
     * in onSaveInstanceState comes back to it on recreation.
     */
    private lateinit var roomViewModel: RoomViewModel
    private lateinit var permissionSharedPreferences: SharedPreferences

    private lateinit var locationProviderClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    /**
     * The same callback instance must be passed to removeLocationUpdates, which is why it is
     * stored once rather than created per request.
     */
    private lateinit var locationCallback: LocationCallback

    override fun onCreate(savedInstanceState: Bundle?) {
        roomViewModel = getViewModel {
            // Both bundles are handed to the Koin definition; savedInstanceState is null on a
            // first launch.
            parametersOf(arguments, savedInstanceState)
        }

        super.onCreate(savedInstanceState)

        locationProviderClient =
            LocationServices.getFusedLocationProviderClient(requireContext())
        (requireActivity() as BackPressDispatcher).addBackPressCallback(this) {
            roomViewModel.onBackPressed()
        }

        locationRequest = LocationRequest.create().apply {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        }

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                // The safe-call chain sends a null result, null list or empty list to the error
                // branch.
                if (locationResult?.locations?.isNotEmpty() == true) {
                    // Send the last known location.
                    sendLocationFulfilled(locationResult.lastLocation)

                    // stop receiving updates after getting the first one.
                    locationProviderClient.removeLocationUpdates(locationCallback)
                } else {
                    // Updates stay registered in this branch, so a later non-empty result can
                    // still fulfil the request and remove them.
                    sendLocationError()
                }
            }
        }

        permissionSharedPreferences = requireContext().getSharedPreferences(
            LOCATION_SHARED_PREF_NAME, Context.MODE_PRIVATE
        )

        // combineLatest emits nothing until both sources have emitted, then re-emits whenever
        // either does; for example, components emitted before the ARCore check finishes are
        // applied only once that check delivers.
        Observables.combineLatest(
            roomViewModel.activeComponents,
            get<FeatureChecks>()
                .checkArCore()
                .toObservable()
        ).uiSubscribe(
            this,
            this::handleViewModelError
        ) { (activeComponents, arAvailable) ->
            syncActiveComponents(activeComponents, arAvailable)
        }

        // Only the string code is passed on; it decides between showing the error dialog and
        // finishing immediately.
        roomViewModel.roomExitCode.uiSubscribe(this, this::handleViewModelError) { exitCode ->
            handleRoomExit(exitCode.code)
        }

        roomViewModel.gpsRequest.uiSubscribe(this, {
            Log.e(TAG, "Error subscribing to streemshot requests", it)
        }) {
            handleGpsRequest()
        }

        roomViewModel.showCameraView.uiSubscribe(this, {
            Log.e(TAG, "Error subscribing to camera view updates.", it)
        }) {
            handleCameraViewUpdates(it)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.room_fragment, container, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Added after super, so any key in the view model's bundle replaces a key of the same name
        // already in outState.
        outState.putAll(roomViewModel.saveState())
    }

    override fun onDestroy() {
        // Clears any pending one-shot request so the callback cannot fire after the fragment is
        // destroyed.
        locationProviderClient.removeLocationUpdates(locationCallback)
        super.onDestroy()
    }

    private fun handleViewModelError(e: Throwable) {
        Log.e(TAG, "Got an error from RoomViewModel", e)
        // Errors from these subscriptions are logged and then reported back to the view model.
        roomViewModel.onException(e)
    }

    private fun syncActiveComponents(components: RoomComponents, arAvailable: Boolean) {
        // All three containers share one transaction, so the adds and removes from a single
        // emission are committed together.
        val txn = childFragmentManager.beginTransaction()

        txn.syncFragment(R.id.callControlFragmentContainer, components.callControls) {
            CallControlFragment().apply {
                arguments = this@RoomFragment.arguments
            }
        }

        txn.syncFragment(R.id.videoFragmentContainer, components.video) {
            // AR is chosen only when the ARCore check reported availability; below API N the
            // factory throws, and the exception leaves syncActiveComponents before the commit.
            if (arAvailable) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    throw IllegalStateException(
                        "Requested to add an AR fragment but API level is ${Build.VERSION.SDK_INT}"
                    )
                }
                return@syncFragment ArFragment()
            } else {
                return@syncFragment Camera2Fragment()
            }
        }

        // The true flag makes the new tutorial fragment the primary navigation fragment of the
        // child fragment manager.
        txn.syncFragment(
            R.id.tutorialFragmentContainer,
            components.tutorial,
            true
        ) {
            // The starting tutorial id is read only when the fragment is created; later emissions
            // with another id do not replace an existing tutorial.
            TutorialFragment.newInstance(components.startingTutorialId)
        }

        // Commit happens only when at least one container actually changed.
        if (!txn.isEmpty) {
            txn.commit()
        }
    }

    /**
     *  Checks to see if a fragment has been synced with a container view.
     *
     *  If [showFragment] is `true`, but there is nothing visible in the container, then add the fragment
     *  to the FragmentManager. If false and somethings' in there, then remove it.
     *  Otherwise leave it alone.
     */
    private fun FragmentTransaction.syncFragment(
        @IdRes containerViewId: Int,
        showFragment: Boolean,
        primaryNavigationFragment: Boolean = false,
        fragmentFactory: () -> Fragment
    ) {
        // Looks at fragments already in the manager, not at operations still pending in this
        // transaction.
        val existingFragment = childFragmentManager.findFragmentById(containerViewId)
        // Any fragment already in the container, visible or not, blocks the add.
        if (showFragment && existingFragment == null) {
            // The factory runs only on this add path, so the AR API-level check and fragment
            // construction happen only when the container is empty and should be shown.
            val newFragment = fragmentFactory()
            Log.d(TAG, "Adding fragment: ${newFragment.javaClass.simpleName}")
            add(containerViewId, newFragment)

            if (primaryNavigationFragment) {
                setPrimaryNavigationFragment(newFragment)
            }
        } else if (!showFragment && existingFragment != null) {
            Log.d(TAG, "Removing fragment: ${existingFragment.javaClass.simpleName}")
            remove(existingFragment)
        }
    }

    /**
     * Any code other than the error code finishes the activity at once; the error code first waits
     * for the dialog to be dismissed.
     */
    private fun handleRoomExit(exitCode: String) {
        Log.i(TAG, "Room exiting with code: $exitCode")

        if (exitCode == "lanvario:error") {
            displayDialog(
                title = getString(R.string.remote_lanvario_error_title),
                message = getString(R.string.remote_lanvario_general_error_message),
                onDismissed = {
                    finishActivity(exitCode)
                }
            )
        } else {
            finishActivity(exitCode)
        }

    }

    private fun finishActivity(exitCode: String) {
        with(requireActivity()) {
            val resultIntent = Intent().apply {
                // The caller reads the exit code from this extra; the result is RESULT_OK even
                // when the code is the error code.
                putExtra("pro.lanvario.sdk.EXTRA_EXIT_CODE", exitCode)
            }

            setResult(Activity.RESULT_OK, resultIntent)
            // Finishing the activity ends the room, and with it this fragment.
            finish()
        }
    }

    // Location Section -
    private fun checkLocationPermissionsGranted() = ActivityCompat
            .checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && ActivityCompat
            .checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    private fun handleGpsRequest() {
        // The dialog cannot be cancelled, so the user must choose to send the location or dismiss;
        // dismissing reports a rejection.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_location_permission_title)
            .setMessage(
                getString(
                    R.string.dialog_location_allowed_send_gps_message_format,
                    applicationName(requireContext())
                )
            )
            .setCancelable(false)
            .setPositiveButton(
                R.string.dialog_button_send_location,
                { _, _ ->
                    if (checkLocationPermissionsGranted()) {
                        // Both fine and coarse permissions must already be granted to skip the
                        // request step.
                        sendCurrentLocation()
                    } else {
                        requestLocationPermissions()
                    }
                }
            )
            .setNegativeButton(
                R.string.dialog_button_dismiss,
                { _, _ -> sendLocationRejected() }
            )
            .create()
            .show()
    }

    private fun requestLocationPermissions() {
        // The rationale decision looks only at the fine location permission.
        val shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            requireActivity(),
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        // Provides an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checking.
        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.")

            // The system permission request is issued only after the user dismisses this rationale
            // dialog.
            showPermissionRationaleDialog(
                title = getString(R.string.dialog_location_permission_title),
                message = String.format(
                    getString(R.string.dialog_location_permission_rationale_format),
                    applicationName(requireContext())
                ),
                onDismissed = DialogInterface.OnClickListener { _, _ ->
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        REQUEST_PERMISSION_REQUEST_CODE
                    )
                }
            )

        } else {
            Log.i(TAG, "Requesting permission")

            // There is an edge case here where the permission was denied and Android doesn't
            // display the dialog. To cater for it, we leverage SharedPreferences to help us
            // determine if that has happened before.
            if (permissionSharedPreferences.getBoolean(
                    KEY_LOCATION_PERMISSION_DENIED,
                    false
                )
            ) {
                // A denial was stored earlier, so no system request is made: the user is pointed
                // to settings and the request is rejected immediately.
                showSettingsDialog(
                    title = getString(R.string.dialog_location_permission_title),
                    message = String.format(
                        getString(R.string.dialog_location_permission_denied_rationale_settings_format),
                        applicationName(requireContext())
                    )
                )

                // Send rejection signal.
                sendLocationRejected()
            } else {
                // First request with no stored denial; the outcome arrives in
                // onRequestPermissionsResult.
                requestPermissions(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ),
                    REQUEST_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Log.i(TAG, "onRequestPermissionResult")

        if (requestCode == REQUEST_PERMISSION_REQUEST_CODE) {
            // An empty result means the request was interrupted, and it is treated as a rejection
            // without storing a denial.
            if (grantResults.isEmpty()) {
                Log.i(TAG, "User interaction was cancelled.")
                sendLocationRejected()
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendCurrentLocation()
            } else {
                // Permission denied. Save it in SharedPreferences
                permissionSharedPreferences.edit()
                    .putBoolean(KEY_LOCATION_PERMISSION_DENIED, true)
                    .apply()

                sendLocationRejected()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    internal fun sendLocationFulfilled(location: Location) {
        // Geocoding is a blocking call, so it runs on a worker thread and the result is delivered
        // on the main thread.
        val mainHandler = Handler(Looper.getMainLooper())
        // Geocoding is a blocking call, so it runs on a plain thread; the main-looper handler
        // brings the result back to the UI thread.
        Thread {
            val address = try {
                // getAddressFromLocation calls requireContext, which throws IllegalStateException
                // once the fragment is detached.
                getAddressFromLocation(location)
            } catch (e: IllegalStateException) {
                // The fragment is no longer attached, so no context is available for the lookup.
                ""
            }
            // The view model is called on the main thread with the location and an address, which
            // may be an empty string.
            mainHandler.post { roomViewModel.sendLocationFulfilled(location, address) }
        }.start()
    }

    private fun sendLocationRejected() {
        Log.d(TAG, "Sending GPS rejected")
        roomViewModel.sendLocationRejected()
    }

    internal fun sendLocationError() {
        Log.d(TAG, "Sending GPS error")
        roomViewModel.sendLocationError()
    }

    private fun sendCurrentLocation() {
        // If the location permission is revoked between the check and this call, the
        // SecurityException restarts the permission flow.
        try {
            locationProviderClient
                .locationAvailability.addOnSuccessListener { availability ->
                    // Only request updates while the fused location provider is available.
                    if (availability.isLocationAvailable) {
                        requestLocation()
                    } else {
                        sendLocationError()
                    }
                }
                .addOnFailureListener {
                    sendLocationError()
                }

        } catch (e: SecurityException) {
            requestLocationPermissions()
        }
    }

    internal fun requestLocation() {
        try {
            // The update request can trigger the callback several times; the first non-empty
            // result removes it.
            locationProviderClient
                .requestLocationUpdates(locationRequest, locationCallback, null)
        } catch (e: SecurityException) {
            requestLocationPermissions()
        }
    }

    private fun getAddressFromLocation(location: Location): String {
        // At most one address is requested for the coordinates.
        val addressList = try {
            Geocoder(requireContext())
                .getFromLocation(
                    location.latitude,
                    location.longitude, 1
                )
        } catch (e: IOException) {
            // A failed lookup is logged and treated like no match.
            Log.e(TAG, "Geocoder lookup failed", e)
            null
        }

        // A null or empty list gives an empty address, for example for coordinates with no known
        // address; otherwise the first address is formatted.
        return if (addressList.isNullOrEmpty()) {
            ""
        } else {
            addressList[0].toFormattedString()
        }
    }

    private fun handleCameraViewUpdates(showCameraView: Boolean) {
        // INVISIBLE keeps the container's layout space, and the video fragment stays attached
        // while it is hidden.
        if (showCameraView) {
            var cameraContainer: FrameLayout = requireView().findViewById(R.id.videoFragmentContainer)
            cameraContainer.visibility = View.VISIBLE
        } else {
            var cameraContainer: FrameLayout = requireView().findViewById(R.id.videoFragmentContainer)
            cameraContainer.visibility = View.INVISIBLE
        }
    }
}
