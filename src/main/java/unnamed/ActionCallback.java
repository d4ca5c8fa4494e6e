/*
 * Callback that receives an ActionContent through handle, with the action left to implementers.
 */
package unnamed;

public interface ActionCallback {
    void handle(ActionContent content);
}
