/*
 * Two-way conversion to a saveable form; save also takes a SaveFilter.
 */
package app.state;

public interface StateConverter<Original, Saveable extends Object> {

    Original restore(Saveable value);

    Saveable save(SaveFilter saveFilter, Original value);
}
