/*
 * Memberless marker annotation; default CLASS retention hides it from runtime reflection.
 */
package com.privoria.justmusic.lyrics.modules;

public @interface Reflection {
}
