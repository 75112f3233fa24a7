// Stand-in for koin-android-viewmodel's org.koin.android.viewmodel.scope (no AndroidX build exists): forwards to koin-androidx-viewmodel 2.1.6.
package org.koin.android.viewmodel.scope

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.reflect.KClass
import org.koin.androidx.viewmodel.scope.getViewModel as androidxGetViewModel

fun <T : ViewModel> Scope.getViewModel(
    owner: ViewModelStoreOwner,
    clazz: KClass<T>,
    qualifier: Qualifier? = null,
    parameters: ParametersDefinition? = null
): T = androidxGetViewModel(owner, clazz, qualifier, parameters)

inline fun <reified T : ViewModel> Scope.getViewModel(
    owner: ViewModelStoreOwner,
    qualifier: Qualifier? = null,
    noinline parameters: ParametersDefinition? = null
): T = androidxGetViewModel(owner, qualifier, parameters)
