/*
 * Base for scene nodes that load a renderable asynchronously and attach it once it is ready. On
 * activation it takes the context from the scene view and subscribes to the subclass's renderable
 * on the main thread. It then either sets the renderable on the node or logs the error and
 * disables the node. Every subscription made through uiSubscribe goes into one
 * CompositeDisposable, which is cleared on deactivation.
 */
package pro.lanvario.sdk.internal.ar.nodes

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import pro.lanvario.ar.sceneform.FrameTime
import pro.lanvario.ar.sceneform.Node
import pro.lanvario.ar.sceneform.rendering.Renderable
import pro.lanvario.sdk.internal.extensions.lookAtCamera
import pro.lanvario.sdk.internal.logging.LanvarioLog

@RequiresApi(Build.VERSION_CODES.N)
abstract class BaseNode<RenderableType : Renderable> : Node() {
    /**
     * Assigned only in onActivate, so reading it earlier throws; subclasses' lazy renderables
     * depend on it being set first.
     */
    protected lateinit var context: Context

    /**
     * The default empty Maybe completes without calling either callback, so the node never gets a
     * renderable.
     */
    protected open val renderable: Maybe<RenderableType> = Maybe.empty()
    private val disposable = CompositeDisposable()
    var billboard: Boolean = false
    var onCamera: Boolean = false

    companion object {
        private val TAG = BaseNode::class.java.simpleName
    }

    /**
     * Observes on the main thread and adds the subscription to the given node's container, so
     * deactivating that node ends it; the Maybe and Single overloads below do the same.
     */
    internal fun <T : Any> Observable<T>.uiSubscribe(
        node: BaseNode<*>,
        onError: (Throwable) -> Unit,
        onNext: (T) -> Unit
    ): Disposable =
        observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onNext = onNext)
            .addTo(node.disposable)

    internal fun <T : Any> Maybe<T>.uiSubscribe(
        node: BaseNode<*>,
        onError: (Throwable) -> Unit,
        onSuccess: (T) -> Unit
    ): Disposable =
        observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onSuccess = onSuccess)
            .addTo(node.disposable)

    internal fun <T : Any> Single<T>.uiSubscribe(
        node: BaseNode<*>,
        onError: (Throwable) -> Unit,
        onSuccess: (T) -> Unit
    ): Disposable =
        observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = onError, onSuccess = onSuccess)
            .addTo(node.disposable)

    override fun onActivate() {
        super.onActivate()

        // This must come before the renderable is read below, because subclass loaders use
        // context.
        context = scene!!.view.context

        // Start loading the renderable, but don't hold up loading the node
        renderable.uiSubscribe(
            this,
            {
                LanvarioLog.logError(TAG, "Error loading renderable", it)
                setEnabled(false)
            },
            {
                Log.d(TAG, "Successfully loaded renderable")
                this.setRenderable(it)
            }
        )
    }

    override fun onUpdate(frameTime: FrameTime) {
        if (billboard) {
            lookAtCamera()
        }
        super.onUpdate(frameTime)
    }

    override fun onDeactivate() {
        // clear(), unlike dispose(), leaves the container usable, so a later reactivation can
        // subscribe again.
        super.onDeactivate()

        // When the node is deactivated, unsubscribe from any subscriptions on it.
        disposable.clear()
    }

}
