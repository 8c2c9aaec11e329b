/*
 * Starts and stops an AirPlayEngine off the calling thread and publishes progress to
 * ReceiverStateBus. An AtomicBoolean filters out duplicate start and stop calls. A single-thread
 * executor runs engine start and stop in the order they were submitted, so a stop queued during a
 * start waits for that start to finish. The bus moves to Advertising at once, then receives the
 * service port and startup time after the engine returns.
 */
package dev.local.airplaytv.core

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class ReceiverController(
    private val context: Context,
    private val engine: AirPlayEngine = ApsAirPlayEngine(),
) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val started = AtomicBoolean(false)

    fun start(config: ReceiverConfig) {
        // A second start while running is ignored; the flag is cleared again only by stop or by a
        // failed engine start.
        if (!started.compareAndSet(false, true)) return

        val appContext = context.applicationContext
        // Taken before the task is queued, so startupMs covers time spent waiting on the executor
        // as well as engine startup.
        val launchStartedAt = SystemClock.elapsedRealtime()
        ReceiverStateBus.update(
            state = ReceiverState.Advertising,
            diagnostics = ReceiverDiagnostics(
                receiverName = config.displayName,
                ipAddress = NetworkInfoProvider.localAddress(appContext),
            ),
        )

        executor.execute {
            try {
                val port = engine.start(
                    context = appContext,
                    config = config,
                    callbacks = EngineCallbacks(
                        onStateChanged = { ReceiverStateBus.update(it) },
                        onDiagnostics = { ReceiverStateBus.updateDiagnostics(it) },
                    ),
                )
                ReceiverStateBus.updateDiagnostics { current ->
                    current.copy(
                        servicePort = port,
                        startupMs = SystemClock.elapsedRealtime() - launchStartedAt,
                    )
                }
                ReceiverStateBus.update(ReceiverState.Advertising)
            } catch (throwable: Throwable) {
                // Resetting the flag lets a later start call retry after a failure.
                started.set(false)
                // An exception with no message is reported by its class name, for example
                // IllegalStateException.
                val message = throwable.message ?: throwable.javaClass.simpleName
                ReceiverStateBus.update(
                    state = ReceiverState.Error(message),
                    diagnostics = ReceiverStateBus.snapshot.diagnostics.copy(lastError = message),
                )
            }
        }
    }

    fun stop() {
        if (!started.compareAndSet(true, false)) return
        executor.execute {
            engine.stop()
            ReceiverStateBus.update(ReceiverState.Idle)
        }
    }

    fun shutdown() {
        // Queued tasks, including this stop, still run after executor.shutdown.
        stop()
        executor.shutdown()
    }
}
