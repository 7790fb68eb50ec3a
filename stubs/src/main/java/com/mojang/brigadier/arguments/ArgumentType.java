// Stand-in of brigadier (Mojang's command library), not the real library: what the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one word of the input, or all that is left of it when greedy. */
public interface ArgumentType<T> {
    T parse(String input) throws CommandSyntaxException;

    default boolean greedy() {
        return false;
    }
}
