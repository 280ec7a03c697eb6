/*
 * Declares read-only accessors for a value class, a delegate descriptor, and items.
 */
package app.meta;

import model.Item;

public interface TypeDescriptor {
    Class<?> getValueType();
    TypeDescriptor getDelegate();
    Item[] getItems();
}
