/*
 * How object ids of a type are read: e the id property's name, d its type, g the id's
 * deserializer, f the id generator, and h the bean property the id is written to, if any.
 */
package unnamed;

public class zx {
    public i10 e;
    public Object d;
    public vo g;
    public Object f;
    public j50 h;
}
