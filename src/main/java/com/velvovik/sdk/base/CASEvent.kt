/*
 * Keeps listener values as a singly linked list, newest first, with no two equal entries, because
 * add removes any matching value before pushing the new node at the head. forEach walks from the
 * head and logs, rather than propagates, any throwable a callback raises.
 */
package com.velvovik.sdk.base

import android.util.Log

open class CASEvent<T> {

    val root: Node<T>?
        get() = head
    val isEmpty: Boolean
        get() = root == null

    private var head: Node<T>? = null

    fun add(value: T) {
        remove(value)
        head = Node(value, head)
    }

    fun remove(value: T) {
        var node = head
        var previous: Node<T>? = null
        while (node != null) {
            // Equality uses ==, so equals decides which entry is unlinked; only the first match is
            // removed, which is enough because add keeps values unique.
            if (node.value == value) {
                if (previous == null) head = node.next
                else previous.next = node.next
                return
            }
            previous = node
            node = node.next
        }
    }

    fun forEach(operation: (T) -> Unit) {
        var node = root
        while (node != null) {
            // Save next before call operation, for case if operation modify Node
            val next = node.next
            try {
                operation(node.value)
            } catch (t: Throwable) {
                Log.e("CAS", "From event", t)
            }
            node = next
        }
    }

    fun contains(value: T): Boolean {
        var node = head
        while (node != null) {
            if (node.value == value)
                return true
            node = node.next
        }
        return false
    }

    fun clear() {
        head = null
    }

    class Node<T>(
        val value: T,
        var next: Node<T>?
    )
}
