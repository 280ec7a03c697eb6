/*
 * Predicate on any object; StateConverter.save receives one alongside its value.
 */
package app.state;

public interface SaveFilter {
    boolean accepts(Object value);
}
