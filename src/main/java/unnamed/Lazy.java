/*
 * A value computed on first use and kept from then on.
 */
package unnamed;

public interface Lazy {
    Object getValue();
}
