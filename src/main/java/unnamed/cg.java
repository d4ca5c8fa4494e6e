/*
 * Context of one deserialization; X finds, or first makes, the record of an object id seen under
 * the given generator, whose item is the object bound to that id.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class cg {
    private final Map<List<Object>, Id> ids = new HashMap<>();

    public Id X(Object id, Object generator) {
        return ids.computeIfAbsent(Arrays.asList(generator, id), key -> new Id());
    }

    public static final class Id {
        public Object item;
    }
}
