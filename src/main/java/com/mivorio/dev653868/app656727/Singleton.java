/*
 * The nested holder class creates the single instance the first time it is accessed.
 */
package com.mivorio.dev653868.app656727;

public final class Singleton {
    private Singleton(){}
    static final class InstanceHolder {
        public static final Singleton instance = new Singleton();
    }
}
