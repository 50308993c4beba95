/*
 * Carries an id and payload to an executor and, when run, hands both to the owning loader's
 * callback via onResult.
 */
package fonts;

public final class DispatchTask implements Runnable {
    public final FontFileLoader owner;
    public final int id;
    public final Object payload;

    public DispatchTask(FontFileLoader owner, int id, Object payload) {
        this.owner = owner;
        this.id = id;
        this.payload = payload;
    }

    @Override
    public final void run() {
        owner.callback.onResult(id, payload);
    }
}
