// Stand-in for Minecraft 1.21.1's Text (class_2561). It is in Java, as in the game, so that its
// factories are static interface methods: Kotlin would reach a companion's members through a
// Companion class that the game does not have. The rest of chat text is in Text.kt.
package net.minecraft;

/** Text: a piece of chat text. */
public interface class_2561 {
    /** getString(): the plain text, with translations resolved. */
    String getString();

    static class_5250 method_43470(String text) {
        return new class_5250(() -> text);
    }

    static class_5250 method_43471(String key) {
        return new class_5250(() -> Translations.INSTANCE.translate(key, new Object[0]));
    }

    static class_5250 method_43469(String key, Object... args) {
        return new class_5250(() -> Translations.INSTANCE.translate(key, args));
    }

    static class_5250 method_43473() {
        return new class_5250(() -> "");
    }
}
