/*
 * Stands in for the phone's Nokia UI library: the extended graphics. The game asks for it but
 * calls none of its methods.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
}
