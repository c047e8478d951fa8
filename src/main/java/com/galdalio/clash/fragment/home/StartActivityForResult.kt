/*
 * Suspends until an activity result arrives. It registers a launcher under requestKey, runs
 * function, then launches with input and resumes with the contract's output.
 */
package com.galdalio.clash.fragment.home

import androidx.activity.result.contract.ActivityResultContract
import com.galdalio.clash.util.ActivityResultLifecycle
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

suspend fun <I, O> HomeFragment.startActivityForResultAwait(
    requestKey: String, contract: ActivityResultContract<I, O>,/** contract内的泛型O约束了返回接收泛型*/
    input: I,/** contract内的泛型I约束了传入参数泛型*/
    lifecycle: ActivityResultLifecycle,
    function: () -> Unit
) = suspendCoroutine<O> {
    val launcher = this.activity?.activityResultRegistry?.register<I, O>(
        requestKey, lifecycle, contract
    ) { result: O ->
        it.resume(result)
    }
    function()
    // Without an attached activity the launcher is null, so nothing launches and the call stays
    // suspended.
    launcher?.launch(input)
}
