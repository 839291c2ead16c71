package app.lifecycle.fragment

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.github.dravedor.utils.ui.BaseActivity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers as KDispatchers

/**
 * Dispatchers of the app, reached from Java and Kotlin in object form.
 */
object Dispatchers {
    @JvmStatic fun main(): CoroutineDispatcher = KDispatchers.Main
    @JvmStatic fun io(): CoroutineDispatcher = KDispatchers.IO
    @JvmStatic fun background(): CoroutineDispatcher = KDispatchers.Default
    @JvmField val IO: CoroutineDispatcher = KDispatchers.IO
    /** Context for launches that report failures instead of crashing: IO plus the error handler. */
    @JvmStatic fun launchContext(): CoroutineContext = app.lifecycle.fragment.launchContext()
    @JvmStatic fun appContext() = appContext
}

object AppDispatchers {
    @JvmField val IO: CoroutineDispatcher = KDispatchers.IO
    @JvmStatic val main: CoroutineDispatcher get() = KDispatchers.Main
    @JvmStatic fun main(): CoroutineDispatcher = KDispatchers.Main
    @JvmStatic fun background(): CoroutineDispatcher = KDispatchers.Default
}

object AppEnv {
    val mainDispatcher: CoroutineDispatcher get() = KDispatchers.Main
    val ioDispatcher: CoroutineDispatcher get() = KDispatchers.IO
    /** True in a debuggable build. */
    val isDebug: Boolean get() = isDebug()
}

object AppCoroutines {
    @JvmStatic fun defaultContext(): CoroutineContext = launchContext()
}

fun mainDispatcher(): CoroutineDispatcher = KDispatchers.Main

fun ioDispatcher(): CoroutineDispatcher = KDispatchers.IO

fun backgroundDispatcher(): CoroutineDispatcher = KDispatchers.Default

/**
 * Uncaught failures of a coroutine go to the configured reportUncaught of the top activity.
 */
fun defaultExceptionHandler(): CoroutineExceptionHandler =
    CoroutineExceptionHandler { _, e -> BaseActivity.reportUncaught(e) }

/** IO dispatcher with [defaultExceptionHandler]. */
fun launchContext(): CoroutineContext = KDispatchers.IO + defaultExceptionHandler()

fun LifecycleOwner.launchInScope(block: suspend CoroutineScope.() -> Unit): Job =
    lifecycleScope.launch(block = block)

fun Fragment.launchInViewLifecycleScope(block: suspend CoroutineScope.() -> Unit): Job =
    viewLifecycleOwner.lifecycleScope.launch(block = block)

/** Runs [block] each time the owner reaches [state], cancelling it when it falls below. */
fun LifecycleOwner.repeatOnLifecycleOwner(
    state: Lifecycle.State = Lifecycle.State.STARTED,
    block: suspend CoroutineScope.() -> Unit,
): Job = lifecycleScope.launch { repeatOnLifecycle(state, block) }

/** Collects the flow while [owner] is at least [state]. */
fun <T> Flow<T>.collectWithLifecycle(
    owner: LifecycleOwner,
    state: Lifecycle.State = Lifecycle.State.STARTED,
    block: suspend (T) -> Unit,
): Job = owner.repeatOnLifecycleOwner(state) { collect { block(it) } }

/** Collects [flow] while the fragment's view is started. */
fun <T> Fragment.collectOnLifecycle(flow: Flow<T>, block: suspend (T) -> Unit): Job =
    flow.collectWithLifecycle(viewLifecycleOwner, Lifecycle.State.STARTED, block)

/**
 * Runs [block] up to [times] times, waiting [delayMs] between tries; the last failure is thrown.
 */
suspend fun <T> retry(times: Int = 3, delayMs: Long = 1000L, block: suspend () -> T): T {
    repeat(times - 1) {
        try {
            return block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            delay(delayMs)
        }
    }
    return block()
}

/** A flow collector handing each value to a suspend lambda. */
class FlowActionCollector<T>(private val block: suspend (T) -> Unit) : FlowCollector<T> {
    override suspend fun emit(value: T) = block(value)
}

typealias FlowEventCollector<T> = FlowActionCollector<T>

/**
 * A flow collector over a compiled suspend lambda (a Function2 taking the value and the
 * continuation).
 */
class FlowCollectorAdapter14(private val block: Function2<Any?, Continuation<Unit>, Any?>) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) = (block as suspend (Any?) -> Unit).invoke(value)
}

typealias FlowCollectorAdapter15 = FlowCollectorAdapter14
typealias FlowCollectorAdapter21 = FlowCollectorAdapter14
typealias FlowCollectorAdapter22 = FlowCollectorAdapter14
typealias FlowCollectorAdapter23 = FlowCollectorAdapter14
typealias FlowCollectorAdapter24 = FlowCollectorAdapter14
typealias FlowCollectorAdapter26 = FlowCollectorAdapter14
