/*
 * Context of one deserialization; X finds, or first makes, the record of an object id seen under
 * the given generator.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class cg {
    private final Map<List<Object>, Object[]> ids = new HashMap<>();

    public Object X(Object id, Object generator) {
        return ids.computeIfAbsent(Arrays.asList(generator, id), key -> new Object[1]);
    }
}
