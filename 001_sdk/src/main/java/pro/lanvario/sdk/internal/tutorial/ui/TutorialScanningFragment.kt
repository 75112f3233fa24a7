/*
 * Base class for tutorial scanning screens: it obtains a typed view model from the tutorial Koin
 * scope, inflates a layout chosen by the subclass, and binds the view model's four streams to
 * views. onCreate must assign viewModel before onViewCreated uses it. Each stream is subscribed
 * through uiSubscribe with viewLifecycleOwner, and each passes handleViewModelError as its failure
 * callback, which logs the error and shows a snackbar.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import kotlin.reflect.KClass
import org.koin.android.viewmodel.scope.getViewModel
import org.koin.core.parameter.parametersOf
import pro.lanvario.sdk.R
import pro.lanvario.sdk.internal.di.Scope
import pro.lanvario.sdk.internal.di.LanvarioKoinComponent
import pro.lanvario.sdk.internal.extensions.uiSubscribe

internal abstract class TutorialScanningFragment<T : TutorialScanningViewModel>(
    private val cls: KClass<T>,
    @LayoutRes private val layoutRes: Int
) : Fragment(), LanvarioKoinComponent {
    protected val TAG = javaClass.simpleName

    protected lateinit var viewModel: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment's arguments bundle becomes the view model's construction parameter, so the
        // companion factories must set arguments before the fragment is created; the scope is
        // looked up by the name of Scope.TUTORIAL.
        viewModel = koin.getScope(Scope.TUTORIAL.name)
            .getViewModel(this, cls) { parametersOf(arguments) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Subscriptions are tied to viewLifecycleOwner rather than the fragment, and each emission
        // looks up its view through requireView instead of caching a reference.
        viewModel.instructionText.uiSubscribe(
            viewLifecycleOwner, ::handleViewModelError) {
                requireView().findViewById<TextView>(R.id.tutorialScanningInstructionText).text = it
        }
        viewModel.instructionOverlay.uiSubscribe(
            viewLifecycleOwner, ::handleViewModelError) {
            requireView().findViewById<ImageView>(R.id.tutorialScanningInstructionOverlay).setImageDrawable(it)
        }
        viewModel.statusText.uiSubscribe(
            viewLifecycleOwner, ::handleViewModelError) {
                requireView().findViewById<TextView>(R.id.tutorialScanningStatusText).text = it
        }
        viewModel.errorText.uiSubscribe(
            viewLifecycleOwner, ::handleViewModelError) {
            // Invisible sets INVISIBLE rather than GONE, so the error text keeps its layout space
            // and the surrounding views do not shift when an error appears or clears.
            when(it) {
                is TutorialScanningViewModel.TextState.Invisible -> {
                    requireView().findViewById<TextView>(R.id.tutorialScanningErrorText).visibility =
                        View.INVISIBLE
                }

                is TutorialScanningViewModel.TextState.Visible -> {
                    requireView().findViewById<TextView>(R.id.tutorialScanningErrorText).apply {
                        visibility = View.VISIBLE
                        text = it.text
                    }
                }
            }
        }
    }

    protected fun handleViewModelError(e: Throwable) {
        Log.e(TAG, "Got an error from TutorialScanningFragment", e)

        // view is null once the view is destroyed; in that case the error is only logged and no
        // snackbar is shown.
        view?.let {
            Snackbar.make(it, R.string.unexpected_error_title, Snackbar.LENGTH_LONG).show()
        }
    }
}
