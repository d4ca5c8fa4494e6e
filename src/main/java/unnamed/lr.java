/*
 * Kinds of token a parser can stand on.
 */
package unnamed;

public enum lr {
    VALUE_NULL,
    VALUE_STRING
}
