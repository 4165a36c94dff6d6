// Stand-in for Minecraft 1.21.1's worlds (intermediary names): BlockView (class_1922), World
// (class_1937), ServerWorld (class_3218), BlockState (class_2680), VoxelShape (class_265),
// Identifier (class_2960), SoundEvent (class_3414), SoundCategory (class_3419), registries
// (class_5321, class_2378, class_5455, class_7924), Hand (class_1268) and ActionResult
// (class_1269). A world holds entities and answers box queries by their positions; blocks
// are air at y >= 0 and solid below. Sounds and everything that happens to its entities go to
// its listener.
package net.minecraft

import java.util.UUID
import java.util.function.Predicate
import net.minecraft.server.MinecraftServer

/** BlockView. */
interface class_1922

/** World. */
abstract class class_1937 : class_1922 {
    @JvmField var field_9236 = false
    val entities = mutableListOf<class_1297>()
    var listener: (String) -> Unit = {}
    private val damageSources = class_8109()
    private val registryManager = class_5455.Impl()

    fun tell(event: String) = listener(event)

    abstract fun method_8503(): MinecraftServer

    /** getOtherEntities: the living-or-not entities, except one, whose positions lie in box. */
    fun method_8333(except: class_1297?, box: class_238, predicate: Predicate<in class_1297>): List<class_1297> =
        entities.filter { it !== except && box.contains(it.pos) && predicate.test(it) }

    fun <T : class_1297> method_8390(type: Class<T>, box: class_238, predicate: Predicate<in T>): List<T> =
        entities.filter { type.isInstance(it) && box.contains(it.pos) }.map { type.cast(it) }.filter { predicate.test(it) }

    fun method_8320(pos: class_2338) = if (pos.y >= 0) class_2680.AIR else class_2680.STONE

    fun method_48963() = damageSources

    fun method_30349(): class_5455 = registryManager

    fun method_43128(except: class_1657?, x: Double, y: Double, z: Double, sound: class_3414, category: class_3419, volume: Float, pitch: Float) =
        tell("sound ${sound.id} at ${class_243(x, y, z)}")
}

/** ServerWorld. */
class class_3218(private val server: MinecraftServer) : class_1937() {
    override fun method_8503() = server

    fun method_14190(uuid: UUID) = entities.firstOrNull { it.method_5667() == uuid }

    /** One tick: mobs walk, and riders sit on their mounts. */
    fun tick() {
        entities.filterIsInstance<class_1308>().forEach { it.navigation.tick() }
        entities.forEach { e -> e.vehicle?.let { e.pos = it.pos.method_1031(0.0, it.height.toDouble(), 0.0) } }
    }
}

/** BlockState. */
class class_2680 private constructor(private val air: Boolean) {
    fun method_26215() = air
    fun method_26220(world: class_1922, pos: class_2338) = class_265(air)

    companion object {
        val AIR = class_2680(true)
        val STONE = class_2680(false)
    }
}

/** VoxelShape. */
class class_265(private val empty: Boolean) {
    fun method_1110() = empty
}

/** Identifier: namespace:path. */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"
}

/** SoundEvent. */
class class_3414(val id: class_2960)

/** SoundCategory. */
enum class class_3419 { field_15251 }

/** RegistryKey: each key is one object, and registries are found by it. */
class class_5321<T>

/** Registry. */
interface class_2378<T> {
    fun method_10223(id: class_2960): T?

    class Simple<T> : class_2378<T> {
        private val values = HashMap<class_2960, T>()
        fun register(id: class_2960, value: T) = values.put(id, value)
        override fun method_10223(id: class_2960) = values[id]
    }
}

/** DynamicRegistryManager. */
interface class_5455 {
    fun <E> method_30530(key: class_5321<out class_2378<out E>>): class_2378<E>

    class Impl : class_5455 {
        private val registries = HashMap<class_5321<*>, class_2378.Simple<*>>()

        @Suppress("UNCHECKED_CAST")
        override fun <E> method_30530(key: class_5321<out class_2378<out E>>) =
            registries.getOrPut(key) { class_2378.Simple<E>() } as class_2378.Simple<E>
    }
}

/** RegistryKeys. */
object class_7924 {
    @JvmField val field_41225 = class_5321<class_2378<class_3414>>()
}

/** Hand. */
enum class class_1268 { field_5808 }

/** ActionResult. */
enum class class_1269 { field_5811, field_5812 }
