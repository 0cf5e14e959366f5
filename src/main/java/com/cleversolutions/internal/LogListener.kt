package com.cleversolutions.internal

/**
 * Receives the engine's log lines.
 */
internal interface LogListener {
    /**
     * Called once for each log line, with the line passed as plain text.
     */
    fun addLog(log: String)
}
