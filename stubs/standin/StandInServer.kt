// Stand-in for the host program: a Fabric dedicated server with Cobblemon and Simple Voice Chat.
// It loads mods the way Fabric does (fabric.mod.json's `main` and `voicechat` entrypoints), fires
// the server events, keeps one world with one player, Steve, and lets a person play from a
// terminal: one command a line on standard input, one printed line for each thing Steve is sent
// and each thing that happens in the world.
package standin

import com.cobblemon.mod.common.Cobblemon
import com.cobblemon.mod.common.CobblemonSounds
import com.cobblemon.mod.common.api.moves.Move
import com.cobblemon.mod.common.api.moves.MoveSet
import com.cobblemon.mod.common.api.moves.categories.DamageCategories
import com.cobblemon.mod.common.api.types.ElementalType
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity
import com.cobblemon.mod.common.pokemon.Pokemon
import com.cobblemon.mod.common.pokemon.Species
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.exceptions.CommandSyntaxException
import de.maxhenkel.voicechat.api.VoicechatPlugin
import java.io.File
import java.nio.file.Path
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.EventFactory
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents
import net.fabricmc.fabric.api.event.player.UseEntityCallback
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.fabricmc.loader.api.FabricLoader
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_1297
import net.minecraft.class_1309
import net.minecraft.class_1429
import net.minecraft.class_1588
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2378
import net.minecraft.class_243
import net.minecraft.class_3222
import net.minecraft.class_3244
import net.minecraft.class_3414
import net.minecraft.class_7157
import net.minecraft.class_7924
import net.minecraft.Translations
import net.minecraft.server.MinecraftServer

/**
 * @param configDir what FabricLoader reports as the config folder
 * @param tickMillis real time per tick; the mod measures cooldowns and voice in milliseconds
 */
class StandInServer(private val configDir: Path, private val tickMillis: Long = 50, private val out: (String) -> Unit = ::println) {
    val server = MinecraftServer()
    val world = server.overworld
    val steve = class_3222(world, "Steve", server)
    val voiceChat = VoiceChatHost()
    private val dispatcher = CommandDispatcher<class_2168>()

    /** Loads the mods, registers their commands and starts the server; then Steve joins. */
    fun start() {
        EventFactory.clearListeners()
        FabricLoader.Simple.current = FabricLoader.Simple(setOf("cobblemonfield", "cobblemon", "fabric-api", "voicechat"), configDir)
        world.listener = out
        val sounds = world.method_30349().method_30530(class_7924.field_41225) as class_2378.Simple<class_3414>
        CobblemonSounds.all.forEach { sounds.register(it.id, it) }

        val plugins = mutableListOf<VoicechatPlugin>()
        for (url in javaClass.classLoader.getResources("fabric.mod.json")) {
            val mod = JsonParser.parseString(url.readText()).asJsonObject
            javaClass.classLoader.getResource("assets/${mod["id"].asString}/lang/en_us.json")?.let { lang ->
                Translations.load(JsonParser.parseString(lang.readText()).asJsonObject.entrySet().associate { it.key to it.value.asString })
            }
            val entrypoints = mod.getAsJsonObject("entrypoints") ?: JsonObject()
            entrypoints.getAsJsonArray("main")?.forEach { (create(it.asString) as ModInitializer).onInitialize() }
            entrypoints.getAsJsonArray("voicechat")?.forEach { plugins.add(create(it.asString) as VoicechatPlugin) }
        }
        plugins.forEach { voiceChat.load(it) }

        // The command registry access handed to listeners here is an empty object, unlike the
        // game, which passes one backed by the server's registries.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, object : class_7157 {}, class_2170.class_5364.DEDICATED)
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server)
        voiceChat.serverStarted()
        // Steve is added to the world and the player list without ServerPlayConnectionEvents.JOIN
        // being fired, unlike a Fabric server, which fires it when a player joins; stop() still
        // fires DISCONNECT.
        world.entities.add(steve)
        server.method_3760().players.add(steve)
        out("Steve joined at ${steve.pos}, looking along +Z")
    }

    /**
     * Entrypoints are made only through Class.forName and a no-argument constructor, unlike
     * Fabric's loader, which also accepts field or method references written with :: and
     * entrypoints served by other language adapters.
     */
    private fun create(className: String) = Class.forName(className).getDeclaredConstructor().newInstance()

    /** Fires SERVER_STOPPING, then Steve's DISCONNECT. */
    fun stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server)
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(class_3244(steve), server)
        server.method_3760().players.remove(steve)
    }

    /** One server tick: due tasks, the world, then END_SERVER_TICK. */
    fun tick() {
        // Only END_SERVER_TICK is fired, unlike a Fabric server, which also fires
        // START_SERVER_TICK at the start of each tick.
        server.tick()
        world.tick()
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server)
    }

    fun entity(id: Int) = world.entities.firstOrNull { it.method_5628() == id } ?: throw IllegalArgumentException("no entity #$id")

    private fun spawn(entity: class_1297, x: Double, y: Double, z: Double): class_1297 {
        entity.pos = class_243(x, y, z)
        world.entities.add(entity)
        out("spawned $entity at ${entity.pos}")
        return entity
    }

    private fun species(name: String) = Species(name.replaceFirstChar { it.uppercase() })

    /** A move is name:type:category:power:pp, e.g. flamethrower:fire:special:90:15. */
    private fun move(spec: String): Move {
        val (name, type, category, power, pp) = spec.split(":")
        val damageCategory = when (category) {
            "physical" -> DamageCategories.PHYSICAL
            "special" -> DamageCategories.SPECIAL
            else -> DamageCategories.STATUS
        }
        return Move(name, ElementalType(type), damageCategory, power.toDouble(), pp.toInt())
    }

    /** Runs one terminal command; returns the new entity for commands that spawn one. */
    fun run(line: String): class_1297? {
        val words = line.trim().split(Regex("\\s+"))
        val number = { i: Int -> words[i].toDouble() }
        when (words[0]) {
            "pokemon" -> {
                val shiny = words.getOrNull(3) == "shiny"
                val moves = words.drop(if (shiny) 4 else 3).map(::move)
                val pokemon = Pokemon(species(words[1]), words[2].toInt(), shiny, MoveSet(moves))
                return spawn(PokemonEntity(world, pokemon, steve), steve.pos.field_1352 + 2, steve.pos.field_1351, steve.pos.field_1350)
            }
            "wild" -> return spawn(PokemonEntity(world, Pokemon(species(words[1]), words[2].toInt(), false, MoveSet(emptyList())), null), number(3), number(4), number(5))
            "mob" -> {
                val mob = when (words[1]) {
                    "zombie" -> class_1588(world, "Zombie")
                    "cow" -> class_1429(world, "Cow")
                    "boat" -> class_1297(world, "Boat")
                    "player" -> class_3222(world, "Alex", server).also { server.method_3760().players.add(it) }
                    else -> return null.also { out("mob is zombie, cow, boat or player") }
                }
                return spawn(mob, number(2), number(3), number(4))
            }
            "ride" -> {
                steve.vehicle = entity(words[1].toInt())
                world.tick()
                out("Steve rides ${steve.vehicle}")
            }
            "dismount" -> steve.vehicle = null
            "sneak" -> steve.sneaking = words[1] == "on"
            "battle" -> if (words[1] == "on") Cobblemon.battleRegistry.startBattle(steve.method_5667()) else Cobblemon.battleRegistry.endBattle(steve.method_5667())
            "click" -> {
                val result = UseEntityCallback.EVENT.invoker().interact(steve, world, class_1268.field_5808, entity(words[1].toInt()), null)
                out(if (result == class_1269.field_5811) "click: passed on to the game" else "click: handled")
            }
            "wait" -> repeat(words[1].toInt()) {
                Thread.sleep(tickMillis)
                tick()
            }
            "status" -> world.entities.forEach { e ->
                val living = (e as? class_1309)?.let { " health %.1f effects ${it.effects}".format(it.health) } ?: ""
                out("$e ${e.javaClass.simpleName} at ${e.pos}$living${if (e.fireTicks > 0) " on fire" else ""}")
            }
            "mic" -> {
                val pcm = wavPcm(File(words[1]).readBytes(), 48000) ?: return null.also { out("mic needs a 16-bit mono 48 kHz WAV") }
                out("Steve speaks %.1f s of audio".format(pcm.size / 2 / 48000.0))
                voiceChat.speak(steve, pcm)
            }
            else -> if (line.startsWith("/")) {
                try {
                    dispatcher.execute(line.substring(1), class_2168(steve))
                } catch (e: CommandSyntaxException) {
                    out("syntax error: ${e.message}")
                }
            } else {
                out("commands: pokemon, wild, mob, ride, dismount, sneak, battle, click, /<command>, wait, status, mic")
            }
        }
        return null
    }
}

/** Reads commands from standard input until it ends, then stops the server. */
fun main() {
    val host = StandInServer(Path.of("config"))
    host.start()
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach {
        println("> $it")
        // A mistyped line (an unknown id, a missing number or file) is reported, and play goes on.
        runCatching { host.run(it) }.onFailure { e -> println("error: ${e.message ?: e}") }
    }
    host.stop()
    System.out.flush()
    kotlin.system.exitProcess(0)
}
