/*
 * An empty public class with no fields, methods or behavior.
 */
package app.legacy;

public class LegacyStub {
}
