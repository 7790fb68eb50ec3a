// Stand-in of brigadier (Mojang's command library), not the real library: what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType word() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String input) {
        // Returns any word as it is; brigadier's word() accepts only letters, digits and _-.+
        // characters.
        return input;
    }

    @Override
    public boolean greedy() {
        return greedy;
    }
}
