/*
 * Content handed to an ActionCallback.
 */
package unnamed;

public class ActionContent {
}
