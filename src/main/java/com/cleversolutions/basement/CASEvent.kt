/*
 * Holds callbacks in a singly linked list with the newest at root. Adding first removes an equal
 * entry, so repeated add calls keep one copy and move it to the front. forEach reads each next
 * link before running the callback and catches and logs throwables, so a callback that removes
 * itself or throws does not stop the walk.
 */
package com.cleversolutions.basement

import android.util.Log

open class CASEvent<T>
{
    class Node<T>(val value: T, var next: Node<T>?)

    var root: Node<T>? = null
        private set

    /**
     * Re-adding moves a value to the front. Example: [A, B] followed by add(B) gives [B, A].
     */
    fun add(value: T) {
        remove(value)
        root = Node(value, root)
    }

    /**
     * Adds callback to list.
     */
    operator fun plus(value: T): CASEvent<T> {
        add(value)
        return this
    }

    /**
     * Removes callback from list.
     */
    operator fun minus(value: T): CASEvent<T> {
        remove(value)
        return this
    }

    /**
     * Adds all callbacks of [event] to list.
     */
    operator fun plus(event: CASEvent<T>): CASEvent<T> {
        // When this list is empty it takes the other event's node chain as its own without
        // copying. Otherwise it adds each value in turn, which reverses their order: [X, Y] merged
        // into [A] gives [Y, X, A].
        if (root == null) {
            root = event.root
        } else {
            var node: Node<T>? = event.root
            while (node != null) {
                add(node.value)
                node = node.next
            }
        }
        return this
    }

    /**
     * Unlinks only the first node whose value is equal by ==; a value that is not present leaves
     * the list unchanged.
     */
    fun remove(value: T) {
        var prev: Node<T>? = null
        var node: Node<T>? = root
        while (node != null) {
            if (node.value == value) {
                if (prev == null) {
                    root = node.next
                } else {
                    prev.next = node.next
                }
                break
            }
            prev = node
            node = node.next
        }
    }

    inline val isEmpty: Boolean
        get() = root == null

    fun contains(value: T): Boolean {
        var node: Node<T>? = root
        while (node != null) {
            if (node.value == value) return true
            node = node.next
        }
        return false
    }

    /**
     * Walks the whole list on each call, so the cost grows with its length.
     */
    fun count(): Int {
        var node: Node<T>? = root
        var count = 0
        while (node != null) {
            count++
            node = node.next
        }
        return count
    }

    inline fun forEach(operation: (T) -> Unit) {
        var node: Node<T>? = root
        while (node != null) {
            val next = node.next
            try {
                operation(node.value)
            } catch (e: Throwable) {
                Log.e("CAS", "Catched SafeEvent", e)
            }
            node = next
        }
    }

    fun clear() {
        root = null
    }

    /**
     * Calls [action] on each callback, newest first, with the callback as the receiver.
     */
    inline fun invokeEvent(action: T.() -> Unit) {
        forEach { it.action() }
    }
}
