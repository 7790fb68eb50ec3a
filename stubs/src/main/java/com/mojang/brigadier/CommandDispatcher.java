// Stand-in of brigadier (Mojang's command library), not the real library: what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.children.put(node.name, node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * Walks the tree word by word: a literal matches its own word, an argument takes one word (all
     * the rest when greedy). A node whose requirement the source fails is not there for it.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        String rest = input.strip();
        while (!rest.isEmpty()) {
            int space = rest.indexOf(' ');
            String word = space < 0 ? rest : rest.substring(0, space);
            String afterWord = space < 0 ? "" : rest.substring(space + 1).strip();
            CommandNode<S> parent = node.redirect != null ? node.redirect : node;
            CommandNode<S> next = parent.children.get(word);
            if (next != null && next.type == null && next.requirement.test(source)) {
                rest = afterWord;
            } else {
                next = null;
                for (CommandNode<S> child : parent.children.values()) {
                    if (child.type != null && child.requirement.test(source)) {
                        next = child;
                        break;
                    }
                }
                if (next == null) {
                    throw new CommandSyntaxException("Unknown or incomplete command: " + input);
                }
                arguments.put(next.name, next.type.parse(next.type.greedy() ? rest : word));
                rest = next.type.greedy() ? "" : afterWord;
            }
            node = next;
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.run(new CommandContext<>(source, arguments));
    }
}
