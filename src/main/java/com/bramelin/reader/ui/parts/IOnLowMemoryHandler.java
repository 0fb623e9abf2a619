/*
 * Callback ImageTile invokes after a bitmap decode runs out of memory.
 */
package com.bramelin.reader.ui.parts;

public interface IOnLowMemoryHandler {
    void onLowMemory();
}
