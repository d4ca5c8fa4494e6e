/*
 * Slot table walked by BaseHashIterator: states holds each slot's state (negative for a removed
 * slot), length is the number of slots in use and modCount counts the modifications.
 */
package unnamed;

public class HashTable {
    public int[] states;
    public int length;
    public int modCount;

    // Records a modification, so iterators that did not make it fail their check.
    public void registerModification() {
        modCount++;
    }

    // Marks the slot at index as removed.
    public void removeEntryAt(int index) {
        states[index] = -1;
    }
}
