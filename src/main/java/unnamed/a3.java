/*
 * The class member a property reads and writes through.
 */
package unnamed;

public class a3 {
}
