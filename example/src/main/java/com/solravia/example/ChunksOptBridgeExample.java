package com.solravia.example;

import com.solravia.SolraViaChunksOptBridge;

/** Plays the mod's other code: asks the bridge about each mixin class name given. */
public final class ChunksOptBridgeExample {

    private ChunksOptBridgeExample() {
    }

    /**
     * Each argument is checked as given; no arguments prints nothing.
     */
    public static void main(String[] args) {
        for (String name : args) {
            boolean protectedMixin = SolraViaChunksOptBridge.isProtectedMixin(name);
            System.out.println(name + ": " + (protectedMixin ? "protected" : "not protected"));
        }
    }
}
