/*
 * Name of a property.
 */
package unnamed;

public class i10 {
}
