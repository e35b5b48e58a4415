/*
 * Declares an empty class that carries no state and defines no behavior.
 */
package app.stub;

public class PlaceholderStub {
}
