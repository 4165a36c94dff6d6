/*
 * Registers the /fieldmoves chat command and its /fm alias on a Brigadier dispatcher, and answers
 * each command by sending messages to the player who ran it. The bare command asks
 * FieldMoveHandler for the player's Pokémon and prints its moves as chat lines whose names can be
 * clicked. A click runs "/fieldmoves use N". That path looks up the same Pokémon again and passes
 * a zero-based move index and the entity's identifier to FieldMoveHandler.handleMoveRequest. A
 * help subcommand prints fixed text, while the list and use paths return 0 whenever
 * FieldMoveHandler reports the player in battle.
 */
package com.example.cobblemonfield.server

import com.example.cobblemonfield.CobblemonFieldMod
import com.example.cobblemonfield.FieldMoveConfig
import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.IntegerArgumentType
import com.mojang.brigadier.context.CommandContext

import net.minecraft.class_124
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2558
import net.minecraft.class_2561
import net.minecraft.class_2568

/**
 * Befehle für Field Moves
 */
object FieldMoveCommand {

    /**
     * Must be called with the server's command dispatcher before either command can run, and
     * builds two separate literal trees. IntegerArgumentType limits the slot argument to 1–4, so
     * "use 0" or "use 5" fails at parsing and never reaches useMove. The /fm tree repeats the list
     * and use branches but has no help branch, so "/fm help" does not parse.
     */
    fun register(dispatcher: CommandDispatcher<class_2168>) {
        // Hauptbefehl: /fieldmoves
        dispatcher.register(
            class_2170.method_9247("fieldmoves")
                .executes { context -> showMoves(context) }
                .then(
                    class_2170.method_9247("use")
                        .then(
                            class_2170.method_9244("moveSlot", IntegerArgumentType.integer(1, 4))
                                .executes { context -> useMove(context) }
                        )
                )
                .then(
                    class_2170.method_9247("help")
                        .executes { context -> showHelp(context) }
                )
        )

        // Alias: /fm
        dispatcher.register(
            class_2170.method_9247("fm")
                .executes { context -> showMoves(context) }
                .then(
                    class_2170.method_9247("use")
                        .then(
                            class_2170.method_9244("moveSlot", IntegerArgumentType.integer(1, 4))
                                .executes { context -> useMove(context) }
                        )
                )
        )
    }

    /**
     * Zeigt verfügbare Moves als klickbare Buttons
     */
    private fun showMoves(context: CommandContext<class_2168>): Int {
        // Results follow the Brigadier convention used in every method here: 1 when the command
        // did its work, 0 when it stopped early.
        val player = context.source.method_9207()

        // Prüfen ob in Kampf
        if (FieldMoveHandler.isPlayerInBattle(player)) {
            // In battle the command ends without sending the player any message.
            return 0
        }

        // Pokémon finden
        val pokemonEntity = FieldMoveHandler.findPlayerPokemon(player)
        // With no Pokémon found, the player gets only the not_riding translated message and the
        // result is 0.
        if (pokemonEntity == null) {
            player.method_43496(
                class_2561.method_43471("message.cobblemonfield.not_riding")
                    .method_27692(class_124.field_1061)
            )
            return 0
        }

        val pokemon = pokemonEntity.pokemon
        // Move-set order fixes the numbering: the move at index i is shown as [i+1], its click
        // sends slot i+1, and useMove turns that back into index i.
        val moves = pokemon.moveSet.moves

        // An empty move set prints only the no_moves message, so no header or separators are sent.
        if (moves.isEmpty()) {
            player.method_43496(
                class_2561.method_43471("message.cobblemonfield.no_moves")
                    .method_27692(class_124.field_1061)
            )
            return 0
        }

        // Header
        player.method_43496(class_2561.method_43473())
        // The same literal separator is sent before the header, after it, and after the move
        // lines.
        player.method_43496(
            class_2561.method_43470("=====================================")
                .method_27692(class_124.field_1075)
        )

        // The header joins the translated title with the species name and the level, so a level 25
        // Pokémon ends the line with "Lv.25".
        val header = class_2561.method_43471("message.cobblemonfield.header")
            .method_27695(class_124.field_1068, class_124.field_1067)
            .method_10852(class_2561.method_43470(" ${pokemon.species.name} ")
                .method_27695(class_124.field_1054, class_124.field_1067))
            .method_10852(class_2561.method_43470("Lv.${pokemon.level}")
                .method_27692(class_124.field_1080))
        player.method_43496(header)

        player.method_43496(
            class_2561.method_43470("=====================================")
                .method_27692(class_124.field_1075)
        )

        // Moves mit Buttons
        moves.forEachIndexed { index, move ->
            val moveName = move.displayName.string
            val typeName = move.type.displayName.string
            // Turns the category's enum name into title case for the hover, so "PHYSICAL" becomes
            // "Physical".
            val category = move.damageCategory.name.lowercase().replaceFirstChar { it.uppercase() }
            // Power of zero or less shows as "-"; any other value is cut to a whole number, so
            // 90.0 shows as "90".
            val power = if (move.power > 0) move.power.toInt().toString() else "-"
            val pp = "${move.currentPp}/${move.maxPp}"
            // The type's formatting comes from CobblemonFieldMod and is keyed by the type's name,
            // not its display name.
            val typeColor = getTypeFormatting(move.type.name)
            // Sorts PP into three bands: empty, at most a quarter of the maximum, and above that.
            // With maxPp 40 the limit is 10, so 0 gets the first format, 1 to 10 the second, and
            // 11 to 40 the third.
            val ppColor = if (move.currentPp == 0) class_124.field_1061
                         else if (move.currentPp <= move.maxPp / 4) class_124.field_1065
                         else class_124.field_1060

            // Prüfen ob Move verwendbar ist
            val canUse = move.currentPp > 0 || !FieldMoveConfig.PP_COST_ENABLED.get()

            // canUse is true when PP remains or when the PP_COST_ENABLED config value is off, so
            // with PP costs disabled a move at 0 PP stays clickable. Only usable moves get a click
            // event; the others get just a hover saying no PP is left.
            val moveText = class_2561.method_43470(" [${index + 1}] ")
                .method_27692(class_124.field_1080)
                .method_10852(
                    class_2561.method_43470(moveName)
                        .method_27692(if (canUse) class_124.field_1068 else class_124.field_1063)
                        .method_27694 { style ->
                            if (canUse) {
                                // The click always runs "/fieldmoves use N" with the one-based
                                // slot, even when the list was opened through /fm, so every click
                                // goes through useMove.
                                style
                                    .method_10958(
                                        class_2558(
                                            class_2558.class_2559.field_11750,
                                            "/fieldmoves use ${index + 1}"
                                        )
                                    )
                                    .method_10949(
                                        class_2568(
                                            class_2568.class_5247.field_24342,
                                            class_2561.method_43470("Click to use $moveName!\n")
                                                .method_27692(class_124.field_1060)
                                                .method_10852(
                                                    class_2561.method_43470("Type: $typeName\n")
                                                        .method_27692(typeColor)
                                                )
                                                .method_10852(
                                                    class_2561.method_43470("Category: $category\n")
                                                        .method_27692(class_124.field_1080)
                                                )
                                                .method_10852(
                                                    class_2561.method_43470("Power: $power")
                                                        .method_27692(class_124.field_1076)
                                                )
                                        )
                                    )
                            } else {
                                // With no click event, clicking an unusable move's name does
                                // nothing. Typing the use command still reaches useMove, which
                                // does not check PP itself.
                                style.method_10949(
                                    class_2568(
                                        class_2568.class_5247.field_24342,
                                        class_2561.method_43470("No PP remaining!")
                                            .method_27692(class_124.field_1061)
                                    )
                                )
                            }
                        }
                )
                .method_10852(
                    class_2561.method_43470(" [$typeName]")
                        .method_27692(typeColor)
                )
                .method_10852(
                    class_2561.method_43470(" PP: $pp")
                        .method_27692(ppColor)
                )

            // Power anzeigen wenn vorhanden
            if (move.power > 0) {
                // The append adds to moveText in place, so its return value need not be kept. The
                // power segment appears only for moves with power above zero, which matches the
                // "-" case in the hover.
                moveText.method_10852(
                    class_2561.method_43470(" | Pow: $power")
                        .method_27692(class_124.field_1076)
                )
            }

            // Sends one chat message per move, in move-set order.
            player.method_43496(moveText)
        }

        player.method_43496(
            class_2561.method_43470("=====================================")
                .method_27692(class_124.field_1075)
        )

        // The footer joins the translated footer text with the literal "/fm use <1-4>" hint.
        player.method_43496(
            class_2561.method_43471("message.cobblemonfield.footer")
                .method_27692(class_124.field_1080)
                .method_10852(
                    class_2561.method_43470(" /fm use <1-4>")
                        .method_27692(class_124.field_1054)
                )
        )
        player.method_43496(class_2561.method_43473())

        return 1
    }

    /**
     * Benutzt einen Move
     */
    private fun useMove(context: CommandContext<class_2168>): Int {
        val player = context.source.method_9207()

        // Prüfen ob in Kampf
        if (FieldMoveHandler.isPlayerInBattle(player)) {
            return 0
        }

        // The argument type has already limited this to 1–4.
        val moveSlot = IntegerArgumentType.getInteger(context, "moveSlot")
        // Converts to the zero-based index that handleMoveRequest receives, so slot 1 becomes
        // index 0. Nothing here compares it with the number of moves, so slot 4 on a Pokémon with
        // two moves still reaches the handler.
        val moveIndex = moveSlot - 1 // 0-basiert

        // Pokémon finden
        val pokemonEntity = FieldMoveHandler.findPlayerPokemon(player)
        // The Pokémon is looked up again rather than carried over from the list. The move
        // therefore goes to whatever findPlayerPokemon returns when the click arrives.
        if (pokemonEntity == null) {
            player.method_43496(
                class_2561.method_43471("message.cobblemonfield.not_riding")
                    .method_27692(class_124.field_1061)
            )
            return 0
        }

        // Move benutzen
        FieldMoveHandler.handleMoveRequest(player, moveIndex, pokemonEntity.method_5667())

        // Returns 1 once the request is handed over, whatever handleMoveRequest then does.
        return 1
    }

    /**
     * Zeigt Hilfe für Field Moves
     */
    private fun showHelp(context: CommandContext<class_2168>): Int {
        // Help checks neither battle state nor whether a Pokémon is found, and it always returns
        // 1.
        val player = context.source.method_9207()

        player.method_43496(class_2561.method_43473())
        player.method_43496(
            class_2561.method_43470("=== Field Moves Help ===")
                .method_27695(class_124.field_1075, class_124.field_1067)
        )
        player.method_43496(
            class_2561.method_43470("/fieldmoves")
                .method_27692(class_124.field_1054)
                .method_10852(
                    class_2561.method_43470(" - Show available moves")
                        .method_27692(class_124.field_1080)
                )
        )
        player.method_43496(
            class_2561.method_43470("/fieldmoves use <1-4>")
                .method_27692(class_124.field_1054)
                .method_10852(
                    class_2561.method_43470(" - Use a specific move")
                        .method_27692(class_124.field_1080)
                )
        )
        player.method_43496(
            class_2561.method_43470("/fm")
                .method_27692(class_124.field_1054)
                .method_10852(
                    class_2561.method_43470(" - Short alias for /fieldmoves")
                        .method_27692(class_124.field_1080)
                )
        )
        // The mouse-control line is fixed text and is not built from any handler state.
        player.method_43496(
            class_2561.method_43470("Mouse Controls:")
                .method_27692(class_124.field_1060)
                .method_10852(
                    class_2561.method_43470(" Right Click mob = Use move, Right Click your Pokemon = Cycle move, Shift+Right Click your Pokemon = Normal interaction")
                        .method_27692(class_124.field_1068)
                )
        )
        player.method_43496(class_2561.method_43473())
        player.method_43496(
            class_2561.method_43470("Tip: ")
                .method_27692(class_124.field_1060)
                .method_10852(
                    class_2561.method_43470("Ride a Pokemon and type /fm to see clickable moves!")
                        .method_27692(class_124.field_1068)
                )
        )
        player.method_43496(class_2561.method_43473())

        return 1
    }

    /**
     * Gibt die passende Formatierung für einen Pokemon-Typ zurück
     */
    private fun getTypeFormatting(typeName: String): class_124 {
        // Gives the move loop a short local name for the type lookup; the typeName passed in is
        // move.type.name.
        return CobblemonFieldMod.getTypeFormatting(typeName)
    }
}
