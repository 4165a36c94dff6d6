// Stand-in for Minecraft 1.21.1's CommandManager (class_2170) and its RegistrationEnvironment
// (class_5364). It is in Java, as in the game, so that literal and argument are static methods
// (see class_2561.java).
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/** CommandManager: builds command trees. */
public class class_2170 {
    public enum class_5364 { DEDICATED }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return new LiteralArgumentBuilder<>(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder<>(name, type);
    }
}
