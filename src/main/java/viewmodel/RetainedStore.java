/*
 * Holds an object buffer for a retained store, and its clearing hook b() empties that buffer.
 */
package viewmodel;

import androidx.emoji2.text.c_2;
import androidx.lifecycle.l0_2;

import collection.ObjectBuffer;

public class RetainedStore extends l0_2 {
    /**
     * Static, so every LoaderManagerImpl passes this same instance to its store lookup.
     */
    public static final c_2 cacheFactory = new c_2(10);

    public final ObjectBuffer store = new ObjectBuffer();

    @Override
    public final void b() {
        ObjectBuffer storage = store;
        int size = storage.size;
        if (size > 0) {
            // A stored entry never has the expected type, so clearing fails here.
            storage.values[0].getClass();
            throw new ClassCastException();
        }
        // Only reached when the buffer is empty, so the loop clears nothing and size is reset to
        // 0.
        Object[] values = storage.values;
        for (int i = 0; i < size; i++) {
            values[i] = null;
        }
        storage.size = 0;
    }
}
