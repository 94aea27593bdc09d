// Stand-in for Brigadier's CommandDispatcher: a typed line runs through the literal tree, a word a
// level, to the command of its last word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public final class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = new LiteralArgumentBuilder<>("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) {
        var node = root;
        for (var word : input.trim().split(" +"))
            node = node == null ? null : node.getChild(word);
        if (node == null || node.getCommand() == null)
            throw new IllegalArgumentException("Unknown or incomplete command: /" + input);
        return node.getCommand().run(new CommandContext<>(source));
    }
}
