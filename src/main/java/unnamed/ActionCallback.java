/*
 * Callback that receives a jv value through handle, with the action left to implementers.
 */
package unnamed;

public interface ActionCallback {
    void handle(jv content);
}
