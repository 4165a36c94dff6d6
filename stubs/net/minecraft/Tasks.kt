// Stand-in for Minecraft 1.21.1's server task queue and player list (intermediary names):
// ThreadExecutor (class_3846), ServerTask (class_3738) and PlayerManager (class_3324).
package net.minecraft

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

/** ThreadExecutor: a queue of tasks for the server thread; any thread may add to it. */
abstract class class_3846<R : Runnable> : Executor {
    private val queue = ConcurrentLinkedQueue<R>()

    fun method_18858(task: R) {
        queue.add(task)
    }

    /** Runs the queued tasks that are due; the others, and those queued meanwhile, stay. */
    protected fun runTasks(isDue: (R) -> Boolean) {
        val waiting = generateSequence { queue.poll() }.toList()
        waiting.filterNot(isDue).forEach { queue.add(it) }
        waiting.filter(isDue).forEach { it.run() }
    }
}

/** ServerTask: a task created at a tick. */
class class_3738(val creationTicks: Int, private val runnable: Runnable) : Runnable {
    override fun run() = runnable.run()
}

/** PlayerManager: the players online. */
class class_3324 {
    val players = mutableListOf<class_3222>()

    fun method_14571(): List<class_3222> = players.toList()
    fun method_14602(uuid: UUID) = players.firstOrNull { it.method_5667() == uuid }
}
