/*
 * Walks the slots of a HashTable by index, skipping slots whose state is negative, and supports
 * removal guarded by a modification count copied from the table's modCount. advanceToNext must run
 * before hasNext so that nextIndex rests on a live slot or at the table's length. When the owner
 * is a ByteBuffer, the same int fields serve as a base position and a length instead.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

public abstract class BaseHashIterator {
    public int nextIndex;
    public int lastReturned;
    public int expectedModCount;
    public Object owner;

    public BaseHashIterator() {
        if (ObjectPool.shared == null) {
            ObjectPool.shared = new ObjectPool(25);
        }
    }

    // Leaves the shared pool untouched.
    public BaseHashIterator(int unused) {}

    // When the owner is a ByteBuffer, lastReturned holds the base position and expectedModCount the readable length.
    public int readShort(int offset) {
        if (offset < this.expectedModCount) {
            return ((ByteBuffer)this.owner).getShort(this.lastReturned + offset);
        }
        return 0;
    }

    public void checkForComodification() {
        if (((HashTable)this.owner).modCount != this.expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    // Skips slots whose state is negative.
    public void advanceToNext() {
        while (true) {
            if (this.nextIndex >= ((HashTable)this.owner).length || ((HashTable)this.owner).states[this.nextIndex] >= 0) {
                break;
            }
            this.nextIndex = this.nextIndex + 1;
        }
    }

    public boolean hasNext() {
        return this.nextIndex < ((HashTable)this.owner).length;
    }

    public void remove() {
        HashTable hashTable = (HashTable)this.owner;
        this.checkForComodification();
        if (this.lastReturned == -1) {
            Checks.check("Call next() before removing element from the iterator.");
            return;
        }
        hashTable.registerModification();
        hashTable.removeEntryAt(this.lastReturned);
        this.lastReturned = -1;
        // Resyncing with modCount after this iterator's own removal keeps the next
        // checkForComodification from throwing.
        this.expectedModCount = hashTable.modCount;
    }
}
