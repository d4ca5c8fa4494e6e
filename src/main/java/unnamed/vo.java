/*
 * Reads a value from a parser. It also supplies its own null value.
 */
package unnamed;

public abstract class vo implements nx {
    public abstract Object deserialize(nq parser, cg context);
}
