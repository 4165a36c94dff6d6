// Stand-in for Minecraft 1.21.1's chat text (intermediary names): MutableText (class_5250), Style
// (class_2583), ClickEvent (class_2558), HoverEvent (class_2568) and Formatting (class_124); Text
// (class_2561) is in class_2561.java. Translatable keys resolve through Translations, which the
// stand-in server fills from each loaded mod's assets/<id>/lang/en_us.json, as the client would.
package net.minecraft

import java.util.function.UnaryOperator

/** MutableText: own content, a style and appended siblings. */
class class_5250(private val content: () -> String) : class_2561 {
    var style = class_2583(null, null, emptySet())
        private set
    val siblings = mutableListOf<class_2561>()

    override fun getString(): String = content() + siblings.joinToString("") { it.string }

    fun method_27692(formatting: class_124) = method_27695(formatting)

    fun method_27695(vararg formattings: class_124): class_5250 {
        style = class_2583(style.clickEvent, style.hoverEvent, style.formattings + formattings)
        return this
    }

    fun method_10852(text: class_2561): class_5250 {
        siblings.add(text)
        return this
    }

    fun method_27694(styleUpdater: UnaryOperator<class_2583>): class_5250 {
        style = styleUpdater.apply(style)
        return this
    }

    /** What a player reads: the text, with a click command shown after the text it sits on. */
    fun render(): String {
        val text = content() + siblings.joinToString("") { (it as? class_5250)?.render() ?: it.string }
        return style.clickEvent?.let { "$text <click: ${it.value}>" } ?: text
    }
}

/** Style: click and hover events and formattings. */
class class_2583(val clickEvent: class_2558?, val hoverEvent: class_2568?, val formattings: Set<class_124>) {
    fun method_10958(clickEvent: class_2558?) = class_2583(clickEvent, hoverEvent, formattings)
    fun method_10949(hoverEvent: class_2568?) = class_2583(clickEvent, hoverEvent, formattings)
}

/** ClickEvent: what a click on the text does. */
class class_2558(action: class_2559, val value: String) {
    enum class class_2559 { field_11750 }
}

/** HoverEvent: what hovering over the text shows. */
class class_2568(action: class_5247<*>, contents: Any) {
    class class_5247<T> private constructor() {
        companion object {
            @JvmField
            val field_24342 = class_5247<class_2561>()
        }
    }
}

/** Formatting: chat colours and styles. */
enum class class_124 {
    field_1068, field_1061, field_1078, field_1054, field_1060, field_1075, field_1079, field_1064,
    field_1065, field_1076, field_1077, field_1058, field_1063, field_1080, field_1067, field_1056
}

/** The language table a client would use; keys it lacks stay as they are, as in the game. */
object Translations {
    private val table = HashMap<String, String>()

    fun load(entries: Map<String, String>) = table.putAll(entries)

    fun translate(key: String, args: Array<out Any>): String {
        val template = table[key] ?: return key
        return template.format(*args.map { if (it is class_2561) it.string else it }.toTypedArray())
    }
}
