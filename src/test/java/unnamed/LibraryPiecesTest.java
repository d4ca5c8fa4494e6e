/*
 * Tests helper classes of this package directly: ViewGroupUtils on a real FrameLayout,
 * BaseHashIterator over a HashTable or a ByteBuffer, and ObjectIdProperty with Jackson object ids.
 * Iterator and table fields are set by hand to reach exact states. The Jackson tests build a
 * parser-bound DeserializationContext and an ObjectIdReader for Integer ids, which
 * ObjectIdProperty then uses.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.annotation.SimpleObjectIdResolver;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyMetadata;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.deser.BeanDeserializerBase;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.NullValueProvider;
import com.fasterxml.jackson.databind.deser.SettableBeanProperty;
import com.fasterxml.jackson.databind.deser.impl.ObjectIdReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ConcurrentModificationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    @Test
    public void viewGroupUtilsReadsClipToPadding() {
        // Robolectric supplies the application context, so a real FrameLayout can be built.
        FrameLayout layout = new FrameLayout(RuntimeEnvironment.getApplication());
        layout.setClipToPadding(false);
        assertFalse(ViewGroupUtils.isClipToPadding(layout));
    }

    /**
     * Builds an iterator whose owner is a HashTable holding the given slot states, with -1 marking
     * an empty slot as the assertions show.
     */
    private static BaseHashIterator over(int... states) {
        HashTable table = new HashTable();
        table.states = states;
        table.length = states.length;
        BaseHashIterator it = new BaseHashIterator() {};
        it.owner = table;
        return it;
    }

    @Test
    public void iteratorSkipsRemovedSlotsAndRemovesTheLastReturned() {
        // Trace: from slot 0, advanceToNext stops at 1. From 2 it skips 2 and 3 and stops at 4.
        // From 5 (empty and last) it runs off the end, so hasNext is false.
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

        HashTable table = (HashTable) it.owner;
        // remove empties slot 4 and resets lastReturned to -1. The comodification check afterwards
        // passes without throwing.
        it.lastReturned = 4;
        it.remove();
        assertEquals(-1, table.states[4]);
        assertEquals(-1, it.lastReturned);
        // The iterator's own removal leaves it in step with the table.
        it.checkForComodification();
    }

    @Test
    public void iteratorRemoveChecksOrderAndModifications() {
        BaseHashIterator it = over(0, 1);
        // A lastReturned of -1 means nothing has been returned yet, so remove throws with this
        // message.
        it.lastReturned = -1;
        IllegalStateException early = assertThrows(IllegalStateException.class, it::remove);
        assertEquals("Call next() before removing element from the iterator.", early.getMessage());

        it.lastReturned = 0;
        ((HashTable) it.owner).modCount++;
        assertThrows(ConcurrentModificationException.class, it::remove);
        assertEquals(0, ((HashTable) it.owner).states[0]);
    }

    @Test
    public void readShortStaysInsideTheBufferWindow() {
        // Over a ByteBuffer, lastReturned 2 acts as the window start and expectedModCount 4 as its
        // length. Trace: offset 0 reads bytes 1,2 as 0x0102 big-endian, and offset 2 reads 3,4 as
        // 0x0304. Offset 4 lies past the window, so the result is 0.
        BaseHashIterator it = new BaseHashIterator(0) {};
        it.owner = ByteBuffer.wrap(new byte[] {9, 9, 1, 2, 3, 4});
        it.lastReturned = 2;
        it.expectedModCount = 4;
        assertEquals(0x0102, it.readShort(0));
        assertEquals(0x0304, it.readShort(2));
        assertEquals(0, it.readShort(4));
    }

    /**
     * Bean whose public id field Jackson can find as a property.
     */
    public static final class Node {
        public Object id;
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** A deserialization context whose parser stands on the first token of json. */
    private static DeserializationContext contextOn(String json) throws IOException {
        JsonParser parser = MAPPER.createParser(json);
        // Moves the parser onto the first token, which deserializeSetAndReturn reads.
        parser.nextToken();
        // createInstance binds a fresh context to this parser, so object ids it sees are kept per
        // context.
        return ((DefaultDeserializationContext) MAPPER.getDeserializationContext())
                .createInstance(MAPPER.getDeserializationConfig(), parser, null);
    }

    /** Integer ids; they are written to Node's id field when writeToNode is set. */
    private static ObjectIdReader reader(DeserializationContext context, boolean writeToNode)
            throws IOException {
        JavaType idType = context.constructType(Integer.class);
        JsonDeserializer<Object> nodes =
                context.findRootValueDeserializer(context.constructType(Node.class));
        // With writeToNode false no id property exists, so ObjectIdProperty has nowhere to write
        // the id.
        SettableBeanProperty idProperty =
                writeToNode ? ((BeanDeserializerBase) nodes).findProperty("id") : null;
        // Ids are Integers made by an int sequence generator and looked up through a simple
        // resolver. The generator and resolver are later used to find the bound id.
        return ObjectIdReader.construct(idType, PropertyName.construct("id"),
                new ObjectIdGenerators.IntSequenceGenerator(),
                context.findRootValueDeserializer(idType), idProperty, new SimpleObjectIdResolver());
    }

    @Test
    public void objectIdPropertyForwardsWritesAndCopiesKeepTheirReader() throws IOException {
        DeserializationContext context = contextOn("9");
        ObjectIdReader info = reader(context, true);
        ObjectIdProperty property = new ObjectIdProperty(info, PropertyMetadata.STD_OPTIONAL);

        Node bean = new Node();
        // setAndReturn writes through to Node.id and returns the same bean.
        assertSame(bean, property.setAndReturn(bean, 7));
        assertEquals(7, bean.id);
        property.set(bean, 8);
        assertEquals(8, bean.id);
        // A token's id binds the bean to it and is written to the id property.
        assertSame(bean, property.deserializeSetAndReturn(context.getParser(), context, bean));
        // Reading token 9 bound the bean to id 9 in the context, so the lookup resolves to it, and
        // 9 was written to the id field.
        assertSame(bean, context.findObjectId(9, info.generator, info.resolver).resolve());
        assertEquals(9, bean.id);

        JsonDeserializer<Object> other =
                context.findRootValueDeserializer(context.constructType(Long.class));
        // Swapping the value deserializer keeps the same ObjectIdReader. Passing the current
        // deserializer gives back the same instance.
        ObjectIdProperty withReader = (ObjectIdProperty) property.withValueDeserializer(other);
        assertSame(info, withReader.objectIdReader);
        assertSame(other, withReader.getValueDeserializer());
        // The null provider was the old deserializer, so it follows the new one.
        assertSame(other, withReader.getNullValueProvider());
        assertSame(property, property.withValueDeserializer(property.getValueDeserializer()));
        NullValueProvider provider = other;
        // The null provider can also be replaced on its own, again keeping the reader, as renaming
        // does.
        ObjectIdProperty withProvider = (ObjectIdProperty) property.withNullProvider(provider);
        assertSame(info, withProvider.objectIdReader);
        assertSame(provider, withProvider.getNullValueProvider());
        PropertyName key = PropertyName.construct("key");
        assertSame(info, ((ObjectIdProperty) property.withName(key)).objectIdReader);
        assertNull(property.getMember());
    }

    @Test
    public void objectIdPropertyWithoutTargetOrTokenValue() throws IOException {
        // On a null token, deserializeSetAndReturn returns null.
        DeserializationContext context = contextOn("null");
        ObjectIdProperty property =
                new ObjectIdProperty(reader(context, false), PropertyMetadata.STD_OPTIONAL);
        // Without an id property, set has nothing to write to and throws.
        assertThrows(UnsupportedOperationException.class, () -> property.set(new Node(), 1));

        assertNull(property.deserializeSetAndReturn(context.getParser(), context, new Node()));
        // Without an id property the bean itself comes back.
        context = contextOn("5");
        Node bean = new Node();
        // With id 5 read but no id property, the bean comes back unchanged.
        assertSame(bean, property.deserializeSetAndReturn(context.getParser(), context, bean));
    }
}
