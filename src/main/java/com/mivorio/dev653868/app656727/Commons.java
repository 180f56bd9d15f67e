/*
 * Lazily built single Commons instance via the nested Holder; the private constructor prevents
 * outside construction.
 */
package com.mivorio.dev653868.app656727;

public final class Commons {
    private Commons() {
    }

    /**
     * The instance is built when Holder is first used; class initialization runs that only once.
     */
    static final class Holder {
        static final Commons INSTANCE = new Commons();
    }
}
