/*
 * Interface for objects that return an unwrapped form of themselves.
 */
package lambda.support;

public interface Unwrappable {
    Unwrappable unwrap();
}
