// Stand-in for Minecraft 1.21.1's MinecraftServer: a tick count, a player manager, one world and
// the task queue it inherits. The stand-in server program drives tick(); tasks given to execute
// run on the next tick, and ServerTasks once the tick count reaches their tick.
package net.minecraft.server

import net.minecraft.class_3218
import net.minecraft.class_3324
import net.minecraft.class_3738
import net.minecraft.class_3846

class MinecraftServer : class_3846<class_3738>() {
    @Volatile
    private var ticks = 0
    private val playerManager = class_3324()
    val overworld = class_3218(this)

    fun method_3780() = ticks
    fun method_3760() = playerManager

    override fun execute(task: Runnable) = method_18858(class_3738(ticks, task))

    /** Counts one tick and runs the tasks due by then; tasks queued meanwhile wait for a later tick. */
    fun tick() {
        ticks++
        runTasks { it.creationTicks <= ticks }
    }
}
