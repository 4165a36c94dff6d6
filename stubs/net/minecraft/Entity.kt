// Stand-in for Minecraft 1.21.1's entities (intermediary names): Entity (class_1297), LivingEntity
// (class_1309), MobEntity (class_1308) with its LookControl (class_1333) and EntityNavigation
// (class_1408), HostileEntity (class_1588), Monster (class_1569), AnimalEntity (class_1429),
// PlayerEntity (class_1657), ServerPlayerEntity (class_3222), ServerPlayNetworkHandler
// (class_3244), status effects (class_1291, class_1293, class_1294, class_6880), EntityAnchor
// (class_2183), damage sources (class_1282, class_8109) and EntityHitResult (class_3966).
// Entities keep a position, rotation, health and effects; what happens to them is told to their
// world's listener.
package net.minecraft

import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/** Entity: something with a position in a world. */
open class class_1297(private val world: class_1937, val name: String) {
    private val uuid = UUID.randomUUID()
    private val id = nextId.incrementAndGet()
    var pos = class_243(0.0, 0.0, 0.0)
    var velocity = class_243(0.0, 0.0, 0.0)
    var yaw = 0f
    var pitch = 0f
    @JvmField var field_5982 = 0f
    var vehicle: class_1297? = null
    val width = 0.6f
    val height = 1.8f
    var sneaking = false
    val onGround = true
    var fireTicks = 0

    fun method_5667(): UUID = uuid
    fun method_5628() = id
    fun method_19538() = pos
    fun method_37908() = world
    fun method_5854() = vehicle
    open fun method_5805() = true
    fun method_5739(other: class_1297) = sqrt(method_5858(other)).toFloat()
    fun method_5858(other: class_1297) = method_5649(other.pos.field_1352, other.pos.field_1351, other.pos.field_1350)
    fun method_5649(x: Double, y: Double, z: Double) = pos.method_1020(class_243(x, y, z)).let { it.method_1033() * it.method_1033() }

    /** The look vector: yaw 0 looks along +Z, yaw 90 along -X, a positive pitch looks down. */
    fun method_5720(): class_243 {
        val yawRad = Math.toRadians(-yaw.toDouble())
        val pitchRad = Math.toRadians(pitch.toDouble())
        return class_243(sin(yawRad) * cos(pitchRad), -sin(pitchRad), cos(yawRad) * cos(pitchRad))
    }

    /** lookAt: turns the eyes (or feet) toward target. */
    fun method_5702(anchor: class_2183.class_2184, target: class_243) {
        val d = target.method_1020(pos.method_1031(0.0, method_5751().toDouble(), 0.0))
        pitch = (-Math.toDegrees(atan2(d.field_1351, d.method_37267()))).toFloat()
        method_36456((Math.toDegrees(atan2(d.field_1350, d.field_1352)) - 90.0).toFloat())
        if (this is class_1309) field_6241 = yaw
    }

    fun method_36454() = yaw
    fun method_36455() = pitch

    fun method_36456(newYaw: Float) {
        val wrapped = ((newYaw % 360f) + 540f) % 360f - 180f
        if (Math.abs(wrapped - yaw) >= 1f) world.tell("$this turns to yaw %.0f".format(wrapped))
        yaw = wrapped
    }

    fun method_17681() = width
    fun method_17682() = height
    fun method_5751() = height * 0.85f
    fun method_18798() = velocity
    fun method_24828() = onGround
    fun method_5799() = false
    fun method_5715() = sneaking

    fun method_5859(x: Double, y: Double, z: Double) {
        pos = class_243(x, y, z)
        world.tell("$this moves to $pos")
    }

    fun method_5639(seconds: Float) {
        fireTicks = maxOf(fireTicks, (seconds * 20).toInt())
        world.tell("$this is set on fire for %.1f s".format(seconds))
    }

    fun method_5477(): class_2561 = class_2561.method_43470(name)

    override fun toString() = "$name #$id"

    companion object {
        private val nextId = AtomicInteger()
    }
}

/** LivingEntity: an entity with health and status effects. */
open class class_1309(world: class_1937, name: String) : class_1297(world, name) {
    var health = 20f
    val effects = mutableListOf<class_1293>()
    @JvmField var field_6241 = 0f
    @JvmField var field_6283 = 0f

    override fun method_5805() = health > 0f

    /** damage: lowers health; an entity with none left is dead. */
    fun method_5643(source: class_1282, amount: Float): Boolean {
        if (!method_5805()) return false
        health = maxOf(0f, health - amount)
        method_37908().tell("$this takes %.1f damage from $source (%.1f health left)".format(amount, health))
        if (health <= 0f) method_37908().tell("$this dies")
        return true
    }

    /** takeKnockback, as the game does it: the push goes against the (x, z) direction given. */
    fun method_6005(strength: Double, x: Double, z: Double) {
        val push = class_243(x, 0.0, z).method_1029().method_1021(strength)
        velocity = class_243(
            velocity.field_1352 / 2 - push.field_1352,
            if (onGround) min(0.4, velocity.field_1351 / 2 + strength) else velocity.field_1351,
            velocity.field_1350 / 2 - push.field_1350
        )
        method_37908().tell("$this is knocked back, velocity $velocity")
    }

    fun method_6092(effect: class_1293): Boolean {
        effects.add(effect)
        method_37908().tell("$this gets $effect")
        return true
    }

    fun method_6057(entity: class_1297) = true
}

/** MobEntity: a living entity with look control and navigation. */
open class class_1308(world: class_1937, name: String) : class_1309(world, name) {
    private val lookControl = class_1333(this)
    val navigation = class_1408(this)

    fun method_5988() = lookControl
}

/** LookControl: turns a mob's head. */
class class_1333(private val mob: class_1308) {
    fun method_6226(entity: class_1297, maxYawChange: Float, maxPitchChange: Float) =
        method_20248(entity.pos.field_1352, entity.pos.field_1351 + entity.method_5751(), entity.pos.field_1350)

    fun method_20248(x: Double, y: Double, z: Double) {
        mob.field_6241 = (Math.toDegrees(atan2(z - mob.pos.field_1350, x - mob.pos.field_1352)) - 90.0).toFloat()
    }
}

/** EntityNavigation: walks a mob toward an entity, a step each tick, until it is close. */
class class_1408(private val mob: class_1308) {
    private var target: class_1297? = null
    private var speed = 0.0

    fun method_6335(entity: class_1297, speed: Double): Boolean {
        target = entity
        this.speed = speed
        mob.method_37908().tell("$mob starts moving toward $entity")
        return true
    }

    fun method_6340() {
        if (target != null) mob.method_37908().tell("$mob stops at ${mob.pos}")
        target = null
    }

    /** One tick of walking at a fifth of a block per tick per unit of speed. */
    fun tick() {
        val goal = target ?: return
        val offset = goal.pos.method_1020(mob.pos)
        if (offset.method_1033() <= 1.5) return method_6340()
        mob.pos = mob.pos.method_1019(offset.method_1029().method_1021(minOf(speed * 0.2, offset.method_1033() - 1.5)))
    }
}

/** Monster: marks hostile creatures. */
interface class_1569

/** HostileEntity, such as a zombie. */
open class class_1588(world: class_1937, name: String) : class_1308(world, name), class_1569

/** AnimalEntity, such as a cow. */
open class class_1429(world: class_1937, name: String) : class_1308(world, name)

/** PlayerEntity: keeps the chat and action bar lines it is sent, as plain text. */
open class class_1657(world: class_1937, name: String) : class_1309(world, name) {
    val chat = mutableListOf<String>()
    val actionBar = mutableListOf<String>()

    fun method_7353(message: class_2561, overlay: Boolean) {
        val line = (message as? class_5250)?.render() ?: message.string
        if (overlay) actionBar.add(line) else chat.add(line)
        method_37908().tell("[${if (overlay) "action bar" else "chat"} to $name] $line")
    }
}

/** ServerPlayerEntity. */
class class_3222(world: class_1937, name: String, @JvmField val field_13995: net.minecraft.server.MinecraftServer) : class_1657(world, name) {
    fun method_43496(message: class_2561) = method_7353(message, false)
}

/** ServerPlayNetworkHandler: a player's connection. */
class class_3244(@JvmField val field_14140: class_3222)

/** StatusEffect. */
class class_1291(val name: String)

/** RegistryEntry: a registered value. */
class class_6880<T>(val value: T)

/** StatusEffectInstance. */
class class_1293(val effect: class_6880<class_1291>, val duration: Int, val amplifier: Int) {
    override fun toString() = "${effect.value.name} ${amplifier + 1} for $duration ticks"
}

/** StatusEffects. */
object class_1294 {
    @JvmField val field_5904 = class_6880(class_1291("Speed"))
    @JvmField val field_5909 = class_6880(class_1291("Slowness"))
    @JvmField val field_5910 = class_6880(class_1291("Strength"))
    @JvmField val field_5907 = class_6880(class_1291("Resistance"))
    @JvmField val field_5924 = class_6880(class_1291("Regeneration"))
    @JvmField val field_5899 = class_6880(class_1291("Poison"))
    @JvmField val field_5916 = class_6880(class_1291("Nausea"))
    @JvmField val field_5919 = class_6880(class_1291("Blindness"))
    @JvmField val field_5920 = class_6880(class_1291("Wither"))
    @JvmField val field_5911 = class_6880(class_1291("Weakness"))
}

/** EntityAnchor. */
class class_2183 {
    enum class class_2184 { field_9851 }
}

/** DamageSource. */
class class_1282(val type: String, val source: class_1297?, val attacker: class_1297?) {
    override fun toString() = "$type by ${source ?: attacker}"
}

/** DamageSources. */
class class_8109 {
    fun method_48815(source: class_1297?, attacker: class_1297?) = class_1282("indirect magic", source, attacker)
}

/** EntityHitResult. */
class class_3966
