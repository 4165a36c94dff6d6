// Stand-in for Fabric API's UseEntityCallback: a player right-clicks an entity. The first listener
// that does not PASS decides the result.
package net.fabricmc.fabric.api.event.player

import net.fabricmc.fabric.api.event.Event
import net.fabricmc.fabric.api.event.EventFactory
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_1297
import net.minecraft.class_1657
import net.minecraft.class_1937
import net.minecraft.class_3966

fun interface UseEntityCallback {
    fun interact(player: class_1657, world: class_1937, hand: class_1268, entity: class_1297, hitResult: class_3966?): class_1269

    companion object {
        @JvmField
        val EVENT: Event<UseEntityCallback> = EventFactory.createArrayBacked(UseEntityCallback::class.java) { listeners ->
            UseEntityCallback { player, world, hand, entity, hitResult ->
                listeners.asSequence().map { it.interact(player, world, hand, entity, hitResult) }
                    .firstOrNull { it != class_1269.field_5811 } ?: class_1269.field_5811
            }
        }
    }
}
