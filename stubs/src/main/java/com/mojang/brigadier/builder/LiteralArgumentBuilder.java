// Stand-in of brigadier (Mojang's command library), not the real library: what the mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    public LiteralArgumentBuilder(String literal) {
        super(literal, null);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }
}
