package buffer;

/**
 * A fixed-capacity ring of items, taken from the front and added at the back. Adding to a full
 * queue drops the oldest item.
 */
public class CircularQueue<T> {
    private final Object[] items;
    private int head;
    private int size;

    public CircularQueue(int capacity) {
        items = new Object[capacity];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void addLast(T item) {
        if (size == items.length) {
            popFirst();
        }
        items[(head + size++) % items.length] = item;
    }

    @SuppressWarnings("unchecked")
    public T peekFirst() {
        return size == 0 ? null : (T) items[head];
    }

    @SuppressWarnings("unchecked")
    public T peekLast() {
        return size == 0 ? null : (T) items[(head + size - 1) % items.length];
    }

    public T popFirst() {
        T item = peekFirst();
        if (size > 0) {
            items[head] = null;
            head = (head + 1) % items.length;
            size--;
        }
        return item;
    }
}
