/*
 * A growable list of objects (CLDC has no collections beyond Vector): the party, the map actors,
 * the particle effects and other lists of the game. size is the number of entries in use.
 */
public final class ObjectList {

    Object[] items;
    public int size;

    public ObjectList(int capacity) {
        items = new Object[capacity];
    }

    public void add(Object item) {
        if (size == items.length) {
            Object[] grown = new Object[size * 2 + 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = item;
    }

    public Object get(int index) {
        return items[index];
    }

    public void remove(int index) {
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public void clear() {
        while (size > 0) {
            items[--size] = null;
        }
    }
}
