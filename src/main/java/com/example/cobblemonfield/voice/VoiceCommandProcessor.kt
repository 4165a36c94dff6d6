package com.example.cobblemonfield.voice

import com.cobblemon.mod.common.api.moves.Move
import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import com.example.cobblemonfield.server.FieldMoveHandler
import net.minecraft.server.MinecraftServer
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * VoiceCommandProcessor - Elabora audio e esegue mosse sui Pokemon
 *
 * Supporta:
 * - Vosk (GRATUITO, locale)
 * - OpenAI Whisper (a pagamento, cloud)
 */
object VoiceCommandProcessor {
    /** Executor for async voice processing */
    private var executor: ExecutorService = Executors.newFixedThreadPool(2)

    /** Speech recognizer instance */
    private var speechRecognizer: SpeechRecognizer? = null

    /** Reference to the current server for executing commands */
    private var serverInstance: MinecraftServer? = null

    /** Dizionario nomi mosse italiani -> ID mosse inglesi */
    private val italianMoveNames = mapOf(
        "iperraggio" to "hyperbeam",
        "iper raggio" to "hyperbeam",
        "fuocobomba" to "fireblast",
        "fuoco bomba" to "fireblast",
        "lanciafiamme" to "flamethrower",
        "lancia fiamme" to "flamethrower",
        "tuono" to "thunder",
        "fulmine" to "thunderbolt",
        "bora" to "blizzard",
        "geloraggio" to "icebeam",
        "gelo raggio" to "icebeam",
        "terremoto" to "earthquake",
        "solarraggio" to "solarbeam",
        "solar raggio" to "solarbeam",
        "dracometeora" to "dracometeor",
        "draco meteora" to "dracometeor",
        "esplosione" to "explosion",
        "autodistruzione" to "selfdestruct",
        "palla ombra" to "shadowball",
        "focalcolpo" to "focusblast",
        "forzasfera" to "aurasphere",
        "forza sfera" to "aurasphere",
        "braciere" to "ember",
        "rogodenti" to "firefang",
        "fuocopugno" to "firepunch",
        "fuoco pugno" to "firepunch",
        "ruotafuoco" to "flamewheel",
        "nitrocarica" to "flamecharge",
        "eruzione" to "eruption",

        // Acqua
        "pistolacqua" to "watergun",
        "pistola acqua" to "watergun",
        "idropompa" to "hydropump",
        "idro pompa" to "hydropump",
        "surf" to "surf",
        "cascata" to "waterfall",
        "bollaraggio" to "bubblebeam",

        // Elettro
        "tuonoshock" to "thundershock",
        "tuono shock" to "thundershock",
        "tuonopugno" to "thunderpunch",
        "tuono pugno" to "thunderpunch",
        "elettropalla" to "electroball",

        // Erba
        "foglielama" to "razorleaf",
        "semitraglia" to "bulletseed",
        "gigassorbimento" to "gigadrain",
        "giga assorbimento" to "gigadrain",
        "fiorvelo" to "petalblizzard",

        // Ghiaccio
        "ventogelato" to "icywind",
        "vento gelato" to "icywind",
        "gelopugno" to "icepunch",
        "gelo pugno" to "icepunch",
        "polneve" to "powdersnow",

        // Lotta
        "calciobasso" to "lowkick",
        "calcio basso" to "lowkick",
        "combopugno" to "closecombat",
        "scontro" to "tackle",

        // Psico
        "psico" to "psychic",
        "psicoraggio" to "psybeam",
        "confusione" to "confusion",

        // Volante
        "volo" to "fly",
        "aeroassalto" to "aerialace",
        "aero assalto" to "aerialace",
        "eterelama" to "airslash",
        "uragano" to "hurricane",
        "baldeali" to "bravebird",
        "balde ali" to "bravebird",
        "attacco alato" to "skyattack",

        // Drago
        "oltraggio" to "outrage",
        "ira" to "thrash",
        "dragodanza" to "dragondance",
        "drago danza" to "dragondance",
        "dragopulsar" to "dragonpulse",
        "drago pulsar" to "dragonpulse",
        "dragospiro" to "dragonbreath",
        "drago spiro" to "dragonbreath",
        "dragartiglio" to "dragonclaw",
        "drago artiglio" to "dragonclaw",

        // Normali
        "attacco rapido" to "quickattack",
        "azione" to "tackle",
        "ruggito" to "growl",
        "graffio" to "scratch",
        "morso" to "bite",
        "sgranocchio" to "crunch",
        "rimbalzo" to "bounce",
        "daborino" to "quiverdance"
    )

    /**
     * Inizializza il recognizer vocale.
     */
    @JvmStatic
    fun initialize() {
        try {
            // This lets initialize run again after shutdown, which leaves the old pool unusable.
            if (executor.isShutdown) {
                executor = Executors.newFixedThreadPool(2)
            }

            // The engine name is compared case-insensitively.
            val engine = FieldMoveConfig.SPEECH_ENGINE.get().lowercase()

            when (engine) {
                "vosk" -> {
                    val serverUrl = FieldMoveConfig.VOSK_SERVER_URL.get()
                    val recognizer = VoskRecognizer(serverUrl)
                    // The recognizer is assigned only when available. Otherwise speechRecognizer
                    // keeps its previous value, which is null after startup or shutdown.
                    if (recognizer.isAvailable()) {
                        speechRecognizer = recognizer
                        CobblemonFieldMod.LOGGER.info("Voice commands enabled with Vosk (FREE, offline)")
                        CobblemonFieldMod.LOGGER.info("Vosk server: $serverUrl")
                    } else {
                        CobblemonFieldMod.LOGGER.warn("Vosk server not available at: $serverUrl")
                        CobblemonFieldMod.LOGGER.warn("Start Vosk server with: docker run -d -p 2700:2700 alphacep/kaldi-it:latest")
                    }
                }
                "whisper" -> {
                    val apiKey = FieldMoveConfig.WHISPER_API_KEY.get()
                    // A blank key or the placeholder value never creates a recognizer.
                    if (apiKey.isNotBlank() && apiKey != "your-openai-api-key-here") {
                        val recognizer = WhisperRecognizer(apiKey)
                        if (recognizer.isAvailable()) {
                            speechRecognizer = recognizer
                            CobblemonFieldMod.LOGGER.info("Voice commands enabled with OpenAI Whisper (paid)")
                        }
                    } else {
                        CobblemonFieldMod.LOGGER.warn("Whisper API key not configured")
                        CobblemonFieldMod.LOGGER.warn("Set 'whisperApiKey' in config/cobblemonfield.json")
                    }
                }
                else -> {
                    CobblemonFieldMod.LOGGER.warn("Unknown speech engine: $engine")
                    CobblemonFieldMod.LOGGER.warn("Use 'vosk' (free) or 'whisper' (paid)")
                }
            }
        } catch (e: Exception) {
            CobblemonFieldMod.LOGGER.error("Failed to initialize voice commands: ${e.message}")
        }
    }

    /**
     * Sets the server used to execute voice commands.
     */
    @JvmStatic
    fun setServer(server: MinecraftServer?) {
        serverInstance = server
    }

    /**
     * Processes WAV audio data received from a client.
     * Performs the recognition in a background thread and executes the command on the server thread.
     */
    @JvmStatic
    fun processAudioWav(playerUuid: UUID, wavData: ByteArray) {
        // With no recognizer set, the audio is dropped without any log entry.
        val recognizer = speechRecognizer ?: return

        executor.submit {
            try {
                val text = recognizer.recognize(wavData)
                // Null or blank recognition results are ignored and never reach move matching.
                if (text.isNullOrBlank()) return@submit

                CobblemonFieldMod.LOGGER.info("Voice recognized: \"$text\" from player $playerUuid")

                // Execute command on the server thread
                executeVoiceCommand(playerUuid, text)
            } catch (e: Exception) {
                // Recognition failures are logged only at debug level and do not stop the
                // executor.
                CobblemonFieldMod.LOGGER.debug("Error processing voice: ${e.message}")
            }
        }
    }

    /**
     * Executes a voice-recognized command on the server thread.
     */
    private fun executeVoiceCommand(playerUuid: UUID, spokenText: String) {
        val server = serverInstance ?: return

        // The player lookup, Pokemon and moveset reads and the move request run on the server
        // thread, not the recognition thread. A player who is not found drops the command.
        server.execute {
            val player = server.method_3760().method_14602(playerUuid) ?: return@execute
            val entity = FieldMoveHandler.findPlayerPokemon(player) ?: return@execute
            val pokemon = entity.pokemon

            // Try to match the spoken text to a move
            val moves = pokemon.moveSet.moves
            val matchedMove = findMatchingMove(spokenText, moves)

            if (matchedMove != null) {
                // The moveset slot index is what the handler receives, not the move itself.
                val moveIndex = moves.indexOf(matchedMove)
                CobblemonFieldMod.LOGGER.info("Voice command matched: ${matchedMove.displayName.string}")
                FieldMoveHandler.handleMoveRequest(player, moveIndex, entity.method_5667())
            }
        }
    }

    /**
     * Finds a Pokemon move that matches the spoken text.
     * Supports both English and Italian move names.
     * Uses fuzzy matching to handle speech recognition variations.
     */
    private fun findMatchingMove(spokenText: String, moves: List<Move>): Move? {
        // Guard: limit input length to prevent O(n^2) performance issues in Levenshtein
        if (spokenText.length > 200) {
            CobblemonFieldMod.LOGGER.warn("Voice input too long (${spokenText.length} chars), ignoring")
            return null
        }

        // Prefixes are lowercase with a trailing space, so the text is lowercased and trimmed
        // first.
        val normalizedText = spokenText.lowercase().trim()

        // Extract potential move name from common phrases (Italian and English)
        val prefixes = listOf(
            "usa ", "use ", "utilizza ", "lancia ", "attacco ", "attack ",
            "fai ", "do ", "esegui ", "perform ", "pokemon ", "pok\u00e9mon ",
            "vai ", "go ", "forza "
        )
        var commandText = normalizedText
        // Prefixes are removed in list order in a single pass, so only a prefix listed later can
        // come off after an earlier one. "usa pokemon lanciafiamme" becomes "lanciafiamme", but
        // "vai usa tuono" only loses "vai " and stays "usa tuono".
        for (prefix in prefixes) {
            if (commandText.startsWith(prefix)) {
                commandText = commandText.removePrefix(prefix).trim()
            }
        }

        // Remove trailing punctuation that speech recognition might add
        commandText = commandText.trimEnd('!', '.', '?', ',')

        // Check Italian move names dictionary first
        val englishMoveId = italianMoveNames[commandText]
        // A dictionary hit counts only if the mapped ID is one of this Pokemon's moves. Otherwise
        // the Italian text falls through to the English matching below.
        if (englishMoveId != null) {
            for (move in moves) {
                val moveId = move.name.lowercase()
                if (moveId == englishMoveId) {
                    CobblemonFieldMod.LOGGER.info("Italian voice match: '$commandText' -> $englishMoveId")
                    return move
                }
            }
        }

        // First try exact match with any move name (English) - case insensitive
        for (move in moves) {
            val moveName = move.displayName.string.lowercase()
            val moveId = move.name.lowercase()

            if (commandText == moveName || commandText == moveId) {
                return move
            }
        }

        // Try partial match (spoken text contains move name or vice versa)
        if (commandText.length >= 3) {  // Avoid matching very short strings
            for (move in moves) {
                val moveName = move.displayName.string.lowercase()
                val moveId = move.name.lowercase()

                // Returns the first move in moveset order that either contains or is contained in
                // the text. With "thund" and thunderbolt ahead of thunder, thunderbolt wins.
                if (commandText.contains(moveName) || moveName.contains(commandText) ||
                    commandText.contains(moveId) || moveId.contains(commandText)) {
                    return move
                }
            }
        }

        // Fuzzy match using Levenshtein distance for speech recognition errors
        var bestMatch: Move? = null
        // If no move comes within 3 edits, bestMatch stays null and nothing is executed.
        var bestDistance = Int.MAX_VALUE

        for (move in moves) {
            val moveName = move.displayName.string.lowercase()
            val distance = levenshtein(commandText, moveName)
            // The strict < keeps the earlier move on ties. Only display names are compared here,
            // not IDs, so "surff" against "surf" gives 1 and matches, while anything needing more
            // than 3 edits is rejected.
            if (distance < bestDistance && distance <= 3) {  // Allow up to 3 character differences
                bestDistance = distance
                bestMatch = move
            }
        }

        return bestMatch
    }

    /**
     * Simple Levenshtein distance implementation for fuzzy string matching.
     */
    private fun levenshtein(s1: String, s2: String): Int {
        // Guard: truncate unreasonably long strings before comparing
        if (s1.length > 100 || s2.length > 100) {
            val maxLen = 100
            val str1 = if (s1.length > maxLen) s1.substring(0, maxLen) else s1
            val str2 = if (s2.length > maxLen) s2.substring(0, maxLen) else s2
            // After truncation both strings are at most 100 chars, so this recursion goes only one
            // level deep.
            return levenshtein(str1, str2)
        }

        // The shorter string sets the row width, so each row holds min(len)+1 ints.
        val (shorter, longer) = if (s1.length <= s2.length) s1 to s2 else s2 to s1

        // Row 0 is the cost of building each prefix of the shorter string from an empty string,
        // which is j insertions.
        var previousRow = IntArray(shorter.length + 1) { it }
        var currentRow = IntArray(shorter.length + 1)

        for (i in 1..longer.length) {
            currentRow[0] = i
            for (j in 1..shorter.length) {
                val cost = if (longer[i - 1] == shorter[j - 1]) 0 else 1
                currentRow[j] = minOf(
                    previousRow[j] + 1,
                    currentRow[j - 1] + 1,
                    previousRow[j - 1] + cost
                )
            }
            // Swap arrays
            val temp = previousRow
            previousRow = currentRow
            currentRow = temp
        }

        // After the final swap the last computed row sits in previousRow. With an empty longer
        // string the loop never runs and the result is the shorter string's length.
        return previousRow[shorter.length]
    }

    /**
     * Shuts down voice processing and releases resources.
     */
    @JvmStatic
    fun shutdown() {
        // Cleared first, so audio arriving while the executor stops is dropped, not submitted.
        val recognizer = speechRecognizer
        speechRecognizer = null
        executor.shutdown()
        try {
            // Queued recognitions get 5 seconds to finish, then running ones are interrupted and
            // given 2 more.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow()
                if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                    CobblemonFieldMod.LOGGER.warn("VoiceCommandProcessor executor did not terminate")
                }
            }
        } catch (e: InterruptedException) {
            executor.shutdownNow()
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt()
        }
        // The recognizer is closed only after the executor wait, so recognitions that finish
        // within the timeout are not cut off.
        recognizer?.close()
    }
}
