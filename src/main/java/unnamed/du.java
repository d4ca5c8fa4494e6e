/*
 * Slot table walked by BaseHashIterator: f holds each slot's state (negative for a removed slot),
 * i is the number of slots in use and k counts the modifications.
 */
package unnamed;

public class du {
    public int[] f;
    public int i;
    public int k;

    // Records a modification, so iterators that did not make it fail their check.
    public void b() {
        k++;
    }

    // Marks the slot at index as removed.
    public void j(int index) {
        f[index] = -1;
    }
}
