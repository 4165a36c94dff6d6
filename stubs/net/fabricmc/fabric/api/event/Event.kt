// Stand-in for Fabric API's Event and EventFactory: register adds a listener, and invoker() calls
// them all through the invoker the event was made with.
package net.fabricmc.fabric.api.event

import java.util.function.Function

abstract class Event<T> {
    abstract fun register(listener: T)
    abstract fun invoker(): T
}

object EventFactory {
    private val events = mutableListOf<ArrayBackedEvent<*>>()

    @JvmStatic
    fun <T> createArrayBacked(type: Class<in T>, invokerFactory: Function<Array<T>, T>): Event<T> =
        ArrayBackedEvent(type, invokerFactory).also { events.add(it) }

    /** Drops every listener, as a new game start would; the stand-in server calls it at start. */
    fun clearListeners() = events.forEach { it.clear() }

    private class ArrayBackedEvent<T>(private val type: Class<in T>, private val invokerFactory: Function<Array<T>, T>) : Event<T>() {
        @Volatile
        private var listeners = newArray(0)

        @Suppress("UNCHECKED_CAST")
        private fun newArray(size: Int) = java.lang.reflect.Array.newInstance(type, size) as Array<T>

        @Synchronized
        override fun register(listener: T) {
            listeners = newArray(listeners.size + 1).also { System.arraycopy(listeners, 0, it, 0, listeners.size); it[listeners.size] = listener }
        }

        override fun invoker(): T = invokerFactory.apply(listeners)

        fun clear() {
            listeners = newArray(0)
        }
    }
}
