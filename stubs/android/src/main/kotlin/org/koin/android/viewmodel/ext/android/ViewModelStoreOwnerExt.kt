// Stand-in for koin-android-viewmodel's org.koin.android.viewmodel.ext.android (no AndroidX build exists): forwards to koin-androidx-viewmodel 2.1.6.
package org.koin.android.viewmodel.ext.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.androidx.viewmodel.ext.android.getViewModel as androidxGetViewModel

/** Also the form used on fragments (a Fragment is a ViewModelStoreOwner). */
inline fun <reified T : ViewModel> ViewModelStoreOwner.getViewModel(
    qualifier: Qualifier? = null,
    noinline parameters: ParametersDefinition? = null
): T = androidxGetViewModel(qualifier, parameters)
