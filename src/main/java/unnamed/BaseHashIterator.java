/*
 * Walks the slots of a du table by index, skipping slots whose f entry is negative, and supports
 * removal guarded by a modification count copied from the table's k. advanceToNext must run before
 * hasNext so that nextIndex rests on a live slot or at the limit i. When the owner is a
 * ByteBuffer, the same int fields serve as a base position and a length instead.
 */
package unnamed;

public abstract class BaseHashIterator {
    
public int nextIndex;
public int lastReturned;
public int expectedModCount;
public Object owner;
    

public BaseHashIterator() {
    if (gh.h == null)
    {
        gh.h = new gh(25);
    }
}

// Leaves the shared pool untouched.
public BaseHashIterator(int unused) {}

// When the owner is a ByteBuffer, lastReturned holds the base position and expectedModCount the readable length.
public int readShort(int offset) {
        if (offset < this.expectedModCount) {
            int result = ((java.nio.ByteBuffer)this.owner).getShort(this.lastReturned + offset);
            return result;
        }
        return 0;
}

public void checkForComodification() {
    if (((du)this.owner).k != this.expectedModCount) {
        throw new java.util.ConcurrentModificationException();
    }
    return;
}

// Skips slots whose state is negative.
public void advanceToNext() {
    while (true) {
        if (this.nextIndex >= ((du)this.owner).i || ((du)this.owner).f[this.nextIndex] >= 0) {
            break;
        }
        this.nextIndex = this.nextIndex + 1;
    }
}

public boolean hasNext() {
        boolean result = this.nextIndex < ((du)this.owner).i;
        return result;
}

public void remove() {
    du hashTable = (du)this.owner;
    this.checkForComodification();
    if (this.lastReturned == -1) {
        Checks.check("Call next() before removing element from the iterator.");
        return;
    }
    hashTable.b();
    hashTable.j(this.lastReturned);
    this.lastReturned = -1;
    // Resyncing with k after this iterator's own removal keeps the next checkForComodification
    // from throwing.
    this.expectedModCount = hashTable.k;
    return;
}
    
}
