/*
 * One-method interface; each implementer decides what displayElement does.
 */
package com.privoria.justmusic.interfaces;

public interface IDisplayElement {
    public void displayElement();
}
