/*
 * Provides a shared base for scene nodes that load a renderable asynchronously and attach it on
 * the main thread. On activation the node captures the view's context and subscribes to the
 * subclass's renderable. Every subscription made through the uiSubscribe helpers lands in one
 * CompositeDisposable, which is cleared on deactivation.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import com.google.ar.sceneform.FrameTime
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.rendering.Renderable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import pro.lanvario.sdk.internal.ar.lookAtCamera

@RequiresApi(Build.VERSION_CODES.N)
abstract class BaseNode<RenderableType : Renderable> : Node() {
    companion object {
        private val TAG: String = BaseNode::class.java.simpleName
    }

    /**
     * Assigned only in onActivate, so reading it before the first activation throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var context: Context

    /**
     * The default empty Maybe completes with neither success nor error, so a subclass that doesn't
     * override this never gets a renderable set.
     */
    protected open val renderable: Maybe<RenderableType> = Maybe.empty()

    var billboard = false
    var onCamera = false

    private val disposable = CompositeDisposable()

    /**
     * Callbacks run on the main thread, where scene graph changes are made, and the subscription
     * is added to the given node's disposable so it ends when that node deactivates.
     */
    internal fun <T> Observable<T>.uiSubscribe(
        node: BaseNode<*>,
        onError: (Throwable) -> Unit,
        onNext: (T) -> Unit
    ): Disposable {
        return observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onNext = onNext)
            .addTo(node.disposable)
    }

    internal fun <T> Maybe<T>.uiSubscribe(
        node: BaseNode<*>,
        onError: (Throwable) -> Unit,
        onSuccess: (T) -> Unit
    ): Disposable {
        return observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onSuccess = onSuccess)
            .addTo(node.disposable)
    }

    internal fun <T> Single<T>.uiSubscribe(
        node: BaseNode<*>,
        onError: (Throwable) -> Unit,
        onSuccess: (T) -> Unit
    ): Disposable {
        return observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError, onSuccess)
            .addTo(node.disposable)
    }

    override fun onActivate() {
        super.onActivate()

        // Activation assumes the node is attached to a scene; a null scene throws here.
        context = scene!!.view.context

        renderable.uiSubscribe(
            this,
            onError = {
                Log.e(TAG, "Error loading renderable", it)
                isEnabled = false // Disable node updates when no renderable
            },
            onSuccess = {
                Log.d(TAG, "Successfully loaded renderable")
                setRenderable(it)
            }
        )
    }

    override fun onUpdate(frameTime: FrameTime) {
        if (billboard) lookAtCamera(this)
        super.onUpdate(frameTime)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        // clear keeps the composite usable, so a later reactivation can add new subscriptions.
        disposable.clear()
    }
}
