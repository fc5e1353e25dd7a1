// Stand-in for the Kuikly core (com.tencent.kuikly.core): written from this project's callers.
package com.tencent.kuikly.core.reactive

import java.util.TreeSet

/** Accepted for the callers' signatures; all work runs on the main thread, so it changes nothing. */
enum class ObservableThreadSafetyMode { NONE, SYNCHRONIZED, PUBLICATION }

/**
 * A tracked computation (an attr{} block, a vif condition, a vforIndex list, ...). Running it records
 * every observable it reads; a later write to one of them schedules it again.
 */
class Effect internal constructor(private val body: () -> Unit) : Comparable<Effect> {
    internal val id = nextId++
    internal val deps = HashSet<Dep>()
    var disposed = false
        private set

    internal fun run() {
        if (disposed) return
        deps.forEach { it.effects.remove(this) }
        deps.clear()
        ReactiveObserver.track(this, body)
    }

    fun dispose() {
        disposed = true
        deps.forEach { it.effects.remove(this) }
        deps.clear()
    }

    override fun compareTo(other: Effect) = id.compareTo(other.id)

    private companion object { var nextId = 0L }
}

/** The set of effects depending on one observable value. */
class Dep {
    internal val effects = LinkedHashSet<Effect>()

    fun depend() {
        val e = ReactiveObserver.current ?: return
        if (effects.add(e)) e.deps.add(this)
    }

    fun notifyChanged() {
        // The running effect is not re-triggered by its own writes.
        val running = ReactiveObserver.current
        val targets = effects.filter { it !== running }
        if (targets.isNotEmpty()) ReactiveObserver.schedule(targets)
    }
}

/**
 * Scheduler of effects. Changes made inside batch{} (every call from the render side, timers,
 * callbacks) re-run their effects once, in creation order (parents before children), when the
 * outermost batch ends; changes made outside any batch re-run them at once.
 */
object ReactiveObserver {
    internal var current: Effect? = null
        private set
    private val pending = TreeSet<Effect>()
    private var batchDepth = 0
    private var flushing = false

    /** Creates an effect and runs it once now (inside a batch). */
    fun effect(body: () -> Unit): Effect {
        val e = Effect(body)
        batch { e.run() }
        return e
    }

    internal fun track(effect: Effect?, body: () -> Unit) {
        val saved = current
        current = effect
        try {
            body()
        } finally {
            current = saved
        }
    }

    /** Runs block without recording what it reads into the running effect. */
    fun <T> untracked(block: () -> T): T {
        val saved = current
        current = null
        try {
            return block()
        } finally {
            current = saved
        }
    }

    fun <T> batch(block: () -> T): T {
        batchDepth++
        try {
            return block()
        } finally {
            batchDepth--
            if (batchDepth == 0) flush()
        }
    }

    internal fun schedule(effects: Collection<Effect>) {
        // A write on a worker thread (a coroutine on Dispatchers.IO) re-runs its effects on the main thread.
        val main = android.os.Looper.getMainLooper()
        if (android.os.Looper.myLooper() != main) { android.os.Handler(main).post { batch { pending.addAll(effects) } }; return }
        pending.addAll(effects)
        if (batchDepth == 0) flush()
    }

    private fun flush() {
        if (flushing) return
        flushing = true
        batchDepth++
        try {
            var guard = 0
            while (pending.isNotEmpty() && guard++ < 10_000) {
                val e = pending.pollFirst()!!
                if (!e.disposed) e.run()
            }
            pending.clear()
        } finally {
            batchDepth--
            flushing = false
        }
    }
}
