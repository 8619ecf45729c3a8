// Stand-in for the Android Support Library's ArraySet: a java.util.Set that delegates to the
// framework android.util.ArraySet (which is final, so it cannot be extended).
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    /**
     * Framework ArraySet needs API 23; the library's doesn't.
     */
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    public ArraySet() {
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public boolean contains(Object o) {
        return set.contains(o);
    }

    @Override
    public boolean remove(Object o) {
        return set.remove(o);
    }

    @Override
    public boolean isEmpty() {
        return set.isEmpty();
    }
}
