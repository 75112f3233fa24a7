/*
 * Adds RxJava 2 helpers for filtering by type, adapting argument order, delaying subscription on a
 * Maybe, flattening and zipping Singles, and converting a CompletableFuture into a Single. The
 * uiSubscribe overloads for Observable, Single, Maybe and Completable each come in pairs: the
 * LifecycleOwner form builds a scope provider and delegates to the ScopeProvider form. That form
 * moves callbacks to the Android main thread and ties disposal to the scope.
 * samplePerGroupWithRepeat throttles each key separately and replays its sample over several
 * intervals.
 */
package pro.lanvario.sdk.internal.extensions

import android.os.Build

import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleOwner

import com.uber.autodispose.AutoDispose
import com.uber.autodispose.ScopeProvider
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider

import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.switchOnNext

import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

// helpful to filter out a type: stream.filterIsInstance<WebRTCMessage.StreamChanged>()
inline fun <reified R : Any> Observable<*>.filterIsInstance(): Observable<R> {
  // The cast cannot fail, because the filter passes only values that are instances of R.
  return filter { it is R }.cast(R::class.java)
}

inline fun <reified R : Any> Single<*>.filterIsInstance(): Maybe<R> {
  // Filtering a Single yields a Maybe, which completes empty when the success value is not an R.
  return filter { it is R }.cast(R::class.java)
}

fun <T, R> Observable<T>.flatMapSingle(
  delayErrors: Boolean,
  mapper: (T) -> SingleSource<out R>
): Observable<R> {
  // Only swaps the argument order of RxJava's own flatMapSingle; with delayErrors true, mapper
  // errors are held until all inner sources finish.
  return flatMapSingle(
    mapper,
    delayErrors
  )
}

fun <T> Observable<T>.delaySubscription(other: Maybe<*>): Observable<T> {
  // The subscription starts once the Maybe emits a value or completes empty; an error from it is
  // passed downstream instead.
  return delaySubscription(other.toObservable())
}

fun <T> Single<T>.delaySubscription(other: Maybe<*>): Single<T> {
  // ignoreElement turns both a success and an empty completion of the Maybe into completion, so
  // either one triggers the subscription.
  return delaySubscription(other.ignoreElement())
}

fun <T> Single<Single<T>>.merge(): Single<T> {
  return Single.merge(this)
}

inline fun <T> Iterable<Single<T>>.zip(): Single<List<T>> {
  // The zipper receives the results as an array in the iteration order of the sources, so the list
  // keeps that order.
  return Single.zip(this) {
    @Suppress("UNCHECKED_CAST")
    (it as Array<T>).asList()
  }
}

fun <T> Observable<T>.uiSubscribe(
  lifecycleOwner: LifecycleOwner,
  onError: (Throwable) -> Unit,
  onNext: (T) -> Unit
): Disposable {
  // AutoDispose derives the end event from the owner's current lifecycle state and disposes the
  // subscription when that event arrives.
  val scopeProvider = AndroidLifecycleScopeProvider.from(lifecycleOwner)
  return uiSubscribe(
    scopeProvider = scopeProvider,
    onError = onError,
    onNext = onNext
  )
}

fun <T> Observable<T>.uiSubscribe(
  scopeProvider: ScopeProvider,
  onError: (Throwable) -> Unit,
  onNext: (T) -> Unit
): Disposable {
  // observeOn comes before the scope binding so onNext and onError both run on the main thread.
  return observeOn(AndroidSchedulers.mainThread())
    .`as`(AutoDispose.autoDisposable(scopeProvider))
    .subscribe(onNext, onError)
}

/**
 * The same as [Observable.uiSubscribe], called with the source first and onNext before onError.
 */
@JvmName("uiSubscribeObservable")
fun <T> uiSubscribe(
  observable: Observable<T>,
  lifecycleOwner: LifecycleOwner,
  onNext: (T) -> Unit,
  onError: (Throwable) -> Unit
): Disposable = observable.uiSubscribe(lifecycleOwner, onError, onNext)

fun <T> Single<T>.uiSubscribe(
  lifecycleOwner: LifecycleOwner,
  onError: (Throwable) -> Unit,
  onSuccess: (T) -> Unit
): Disposable {
  val scopeProvider = AndroidLifecycleScopeProvider.from(lifecycleOwner)
  return uiSubscribe(
    scopeProvider = scopeProvider,
    onError = onError,
    onSuccess = onSuccess
  )
}

fun <T> Single<T>.uiSubscribe(
  scopeProvider: ScopeProvider,
  onError: (Throwable) -> Unit,
  onSuccess: (T) -> Unit
): Disposable {
  return observeOn(AndroidSchedulers.mainThread())
    .`as`(AutoDispose.autoDisposable(scopeProvider))
    .subscribe(onSuccess, onError)
}

fun <T> Maybe<T>.uiSubscribe(
  lifecycleOwner: LifecycleOwner,
  onError: (Throwable) -> Unit,
  onSuccess: (T) -> Unit
): Disposable {
  val scopeProvider = AndroidLifecycleScopeProvider.from(lifecycleOwner)
  return uiSubscribe(
    scopeProvider = scopeProvider,
    onError = onError,
    onSuccess = onSuccess
  )
}

fun <T> Maybe<T>.uiSubscribe(
  scopeProvider: ScopeProvider,
  onError: (Throwable) -> Unit,
  onSuccess: (T) -> Unit
): Disposable {
  return observeOn(AndroidSchedulers.mainThread())
    .`as`(AutoDispose.autoDisposable(scopeProvider))
    .subscribe(onSuccess, onError)
}

fun Completable.uiSubscribe(
  lifecycleOwner: LifecycleOwner,
  onError: (Throwable) -> Unit,
  action: () -> Unit
): Disposable {
  val scopeProvider = AndroidLifecycleScopeProvider.from(lifecycleOwner)
  return uiSubscribe(
    scopeProvider = scopeProvider,
    onError = onError,
    action = action
  )
}

/**
 * The same as [Completable.uiSubscribe], called with the source first.
 */
@JvmName("uiSubscribeCompletable")
fun uiSubscribe(
  completable: Completable,
  lifecycleOwner: LifecycleOwner,
  onError: (Throwable) -> Unit,
  action: () -> Unit
): Disposable = completable.uiSubscribe(lifecycleOwner, onError, action)

fun Completable.uiSubscribe(
  scopeProvider: ScopeProvider,
  onError: (Throwable) -> Unit,
  action: () -> Unit
): Disposable {
  // The type argument is given explicitly because a Completable has no element type to infer it
  // from.
  return observeOn(AndroidSchedulers.mainThread())
    .`as`(AutoDispose.autoDisposable<Any>(scopeProvider))
    .subscribe(action, onError)
}

/**
 * With a 1 s interval and repeatCount 3, a value sampled for key a at t=1 is emitted at t=1, 2 and
 * 3. switchOnNext drops the remaining repeats when a newer sample for a arrives. buffer then
 * collects each second's emissions across all keys into one list, which is empty for a second with
 * no emissions.
 */
fun <T, R> Observable<R>.samplePerGroupWithRepeat(intervalValue: Long, intervalUnit: TimeUnit, repeatCount: Long, keySelector: (R) -> T): Observable<List<R>> {
  return this
    .groupBy(keySelector)
    .flatMap { groupedObservable ->
      groupedObservable
        .sample(intervalValue, intervalUnit)
        .map { value ->
          Observable.intervalRange(0, repeatCount, 0, intervalValue, intervalUnit).map { value }
        }
        .switchOnNext()
    }
    .buffer(intervalValue, intervalUnit)
}

@RequiresApi(Build.VERSION_CODES.N)
fun <T : Any> CompletableFuture<T>.toSingle(): Single<T> {
  // handle runs when the future completes. A null result becomes an error, because RxJava 2 does
  // not allow null success values.
  return Single.create { singleEmitter ->
    handle { value, error ->
      if (error != null) {
        singleEmitter.onError(error)
      } else if (value == null) {
        singleEmitter.onError(NullPointerException("onSuccess called with null. Null values are generally not allowed in 2.x operators and sources."))
      } else {
        singleEmitter.onSuccess(value)
      }
    }
  }
}
