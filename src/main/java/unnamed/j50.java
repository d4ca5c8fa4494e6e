/*
 * A property that deserialization can set: h is its value deserializer and j its null provider.
 * Copies keep all fields but the one they replace.
 */
package unnamed;

public abstract class j50 {
    public final i10 e;
    public final Object f;
    public final h10 g;
    public final vo h;
    public final nx j;

    protected j50(i10 name, Object type, h10 metadata, vo deserializer) {
        this.e = name;
        this.f = type;
        this.g = metadata;
        this.h = deserializer;
        this.j = deserializer;
    }

    protected j50(j50 other, vo deserializer, nx nullProvider) {
        this.e = other.e;
        this.f = other.f;
        this.g = other.g;
        this.h = deserializer;
        this.j = nullProvider;
    }

    protected j50(j50 other, i10 name) {
        this.e = name;
        this.f = other.f;
        this.g = other.g;
        this.h = other.h;
        this.j = other.j;
    }

    // Sets the value on bean.
    public abstract void A(Object bean, Object value);

    // Sets the value on bean and returns what the setter returns.
    public abstract Object B(Object bean, Object value);

    // A copy under a new name.
    public abstract j50 E(i10 name);

    // A copy with another null provider.
    public abstract j50 F(nx nullProvider);

    // A copy with another value deserializer.
    public abstract j50 G(vo deserializer);

    // The member behind the property, if any.
    public abstract a3 e();

    // Reads the value from parser and sets it on bean.
    public abstract void j(nq parser, cg context, Object bean);

    // Reads the value from parser, sets it on bean and returns the result.
    public abstract Object k(nq parser, cg context, Object bean);
}
