package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;


import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void viewGroupUtilsReadsClipToPadding() {
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        layout.setClipToPadding(false);
        assertFalse(ViewGroupUtils.isClipToPadding(layout));
    }

    private static BaseHashIterator over(int... states) {
        du table = new du();
        table.f = states;
        table.i = states.length;
        BaseHashIterator it = new BaseHashIterator() {};
        it.owner = table;
        return it;
    }

    @Test
    public void iteratorSkipsRemovedSlotsAndRemovesTheLastReturned() {
        BaseHashIterator it = over(-1, 5, -1, -1, 7, -1);
        it.advanceToNext();
        assertEquals(1, it.nextIndex);
        it.nextIndex = 2;
        it.advanceToNext();
        assertEquals(4, it.nextIndex);
        assertTrue(it.hasNext());
        it.nextIndex = 5;
        it.advanceToNext();
        assertFalse(it.hasNext());

        du table = (du) it.owner;
        it.lastReturned = 4;
        it.remove();
        assertEquals(-1, table.f[4]);
        assertEquals(-1, it.lastReturned);
        // The iterator's own removal leaves it in step with the table.
        it.checkForComodification();
    }

    @Test
    public void iteratorRemoveChecksOrderAndModifications() {
        BaseHashIterator it = over(0, 1);
        it.lastReturned = -1;
        IllegalStateException early = assertThrows(IllegalStateException.class, it::remove);
        assertEquals("Call next() before removing element from the iterator.", early.getMessage());

        it.lastReturned = 0;
        ((du) it.owner).k++;
        assertThrows(ConcurrentModificationException.class, it::remove);
        assertEquals(0, ((du) it.owner).f[0]);
    }

    @Test
    public void readShortStaysInsideTheBufferWindow() {
        BaseHashIterator it = new BaseHashIterator(0) {};
        it.owner = ByteBuffer.wrap(new byte[] {9, 9, 1, 2, 3, 4});
        it.lastReturned = 2;
        it.expectedModCount = 4;
        assertEquals(0x0102, it.readShort(0));
        assertEquals(0x0304, it.readShort(2));
        assertEquals(0, it.readShort(4));
    }

    private static final class Recorder extends j50 {
        final List<Object> writes = new ArrayList<>();

        Recorder() {
            super(null, null, null, null);
        }

        @Override public void A(Object bean, Object value) { B(bean, value); }
        @Override public Object B(Object bean, Object value) { writes.add(value); return bean; }
        @Override public j50 E(i10 name) { return this; }
        @Override public j50 F(nx nullProvider) { return this; }
        @Override public j50 G(vo deserializer) { return this; }
        @Override public a3 e() { return null; }
        @Override public void j(nq parser, cg context, Object bean) { }
        @Override public Object k(nq parser, cg context, Object bean) { return null; }
    }

    private static vo reader() {
        return new vo() {
            @Override
            public Object deserialize(nq parser, cg context) {
                return "id";
            }
        };
    }

    @Test
    public void objectIdPropertyForwardsWritesAndCopiesKeepTheirReader() {
        zx info = new zx();
        info.g = reader();
        Recorder target = new Recorder();
        info.h = target;
        cy property = new cy(info, new h10());

        Object bean = new Object();
        assertSame(bean, property.B(bean, 7));
        property.A(bean, 8);
        assertEquals(List.of(7, 8), target.writes);
        // A token's id binds the bean to it and is written to the id property.
        nq parser = new nq();
        parser.a = lr.VALUE_STRING;
        cg context = new cg();
        assertSame(bean, property.k(parser, context, bean));
        assertSame(bean, context.X("id", info.f).item);
        assertEquals(List.of(7, 8, "id"), target.writes);

        vo other = reader();
        cy withReader = (cy) property.G(other);
        assertSame(info, withReader.p);
        assertSame(other, withReader.h);
        // The null provider was the old deserializer, so it follows the new one.
        assertSame(other, withReader.j);
        assertSame(property, property.G(property.h));
        nx provider = new nx() {};
        cy withProvider = (cy) property.F(provider);
        assertSame(info, withProvider.p);
        assertSame(provider, withProvider.j);
        assertSame(info, ((cy) property.E(new i10())).p);
        assertNull(property.e());
    }

    @Test
    public void objectIdPropertyWithoutTargetOrTokenValue() {
        zx info = new zx();
        cy property = new cy(info, new h10());
        assertThrows(UnsupportedOperationException.class, () -> property.A(new Object(), 1));

        nq parser = new nq();
        parser.a = lr.VALUE_NULL;
        assertNull(property.k(parser, new cg(), new Object()));
        // Without an id property the bean itself comes back.
        parser.a = lr.VALUE_STRING;
        Object bean = new Object();
        assertSame(bean, new cy(info, new h10()).G(reader()).k(parser, new cg(), bean));
    }
}
