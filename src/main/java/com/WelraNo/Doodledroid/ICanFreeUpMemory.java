/*
 * Declares two boolean memory callbacks; MemoryManager keeps registered implementers in a list.
 */
package com.WelraNo.Doodledroid;

public interface ICanFreeUpMemory {
    boolean FreeUpSomeMemory();
    boolean TryToReclaimSomeMemory();
}
