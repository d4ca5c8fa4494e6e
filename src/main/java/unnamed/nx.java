/*
 * Supplies the value a property takes for a JSON null.
 */
package unnamed;

public interface nx {
}
