/*
 * Stand-in for the Tauri runtime's annotation of the same name (the runtime is not served by any
 * registry). Marks a class as a Tauri plugin.
 */
package app.tauri.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TauriPlugin {
}
