/*
 * A generic base fragment for scanning a tutorial anchor. It inflates the layout its subclass
 * passes in and gets its view model of class cls from the Koin tutorial scope. It then binds four
 * view model streams to the instruction text, the overlay image, the status text and the error
 * text. Errors from any stream are logged and shown as a long snackbar.
 */
package pro.lanvario.sdk.internal.tutorial.ui

import android.os.Bundle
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
import pro.lanvario.sdk.internal.logging.LanvarioLog

/**
 * Base fragment that shows scanning instructions, status and errors while looking for a tutorial anchor.
 */
internal abstract class TutorialScanningFragment<T: TutorialScanningViewModel>(
        private val cls: KClass<T>,
        @LayoutRes private val layoutRes: Int): Fragment(), LanvarioKoinComponent {

    protected val TAG = this::class.java.simpleName

    /**
     * The view model that drives this fragment.
     */
    protected lateinit var viewModel: T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is resolved in onCreate, before onViewCreated reads the lateinit field.
        // The fragment's arguments Bundle, which may be null, is passed as a Koin parameter so the
        // view model can read the anchor.
        viewModel = getKoin().getScope(Scope.TUTORIAL.name).getViewModel(this, cls) {
            parametersOf(arguments)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to
        // container itself.
        return inflater.inflate(layoutRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every subscription is bound to viewLifecycleOwner rather than to the fragment, and every
        // stream sends its errors to handleViewModelError.
        viewModel.instructionText.uiSubscribe(viewLifecycleOwner, ::handleViewModelError) {
            requireView().findViewById<TextView>(R.id.tutorialScanningInstructionText).text = it
        }
        viewModel.instructionOverlay.uiSubscribe(viewLifecycleOwner, ::handleViewModelError) {
            requireView().findViewById<ImageView>(R.id.tutorialScanningInstructionOverlay).setImageDrawable(it)
        }
        viewModel.statusText.uiSubscribe(viewLifecycleOwner, ::handleViewModelError) {
            requireView().findViewById<TextView>(R.id.tutorialScanningStatusText).text = it
        }
        viewModel.errorText.uiSubscribe(viewLifecycleOwner, ::handleViewModelError) {
            // Invisible uses INVISIBLE rather than GONE, so the error text keeps its space and the
            // views around it do not shift. Visible shows the view and sets its text.
            when (it) {
                is TutorialScanningViewModel.TextState.Invisible -> {
                    requireView().findViewById<TextView>(R.id.tutorialScanningErrorText).apply {
                        visibility = View.INVISIBLE
                    }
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
        LanvarioLog.logError(TAG, "Got an error from TutorialScanningFragment", e)
        // If no view exists when the error arrives, only the log entry is written and no snackbar
        // is shown.
        view?.let {
            Snackbar.make(it, R.string.unexpected_error_title, Snackbar.LENGTH_LONG).show()
        }
    }
}
