package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * One-shot lifecycle for registering an activity-result launcher outside onCreate.
 * Destroyed when [use] ends, which unregisters the launcher.
 */
class ActivityResultLifecycle : LifecycleOwner {
    // Starts INITIALIZED
    private val registry = LifecycleRegistry(this)

    override val lifecycle: Lifecycle
        get() = registry

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        return try {
            // A launcher can only be registered while the owner is below STARTED. The block
            // registers first and then calls start.
            registry.currentState = Lifecycle.State.CREATED
            block(this) {
                registry.currentState = Lifecycle.State.STARTED
            }
        } finally {
            // NonCancellable lets DESTROYED still be set when the caller's coroutine was
            // cancelled.
            withContext(NonCancellable) {
                registry.currentState = Lifecycle.State.DESTROYED
            }
        }
    }
}
