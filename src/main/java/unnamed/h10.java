/*
 * Metadata of a property.
 */
package unnamed;

public class h10 {
}
