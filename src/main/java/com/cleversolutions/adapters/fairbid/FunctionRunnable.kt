package com.cleversolutions.adapters.fairbid

/**
 * Class used to pass in a functional reference to a function that takes no parameters.
 */
internal class FunctionRunnable(private val action: () -> Unit) : Runnable {
    /**
     * Adapts a Kotlin lambda to Runnable so it can be passed to APIs that only accept Runnable.
     */
    override fun run() {
        action.invoke()
    }
}
