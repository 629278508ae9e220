package com.vmware.view.client.android.cdk;

/**
 * A request running in the client library, named by the id the library returned for it. The
 * library hands the same id back with each callback that answers the request.
 */
public class Task {

    private final long id;

    public Task(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    /**
     * Stops the request in the client library; no callback follows for it.
     */
    public void cancel() {
        cancel(id);
    }

    protected static native void cancel(long id);

    @Override
    public boolean equals(Object o) {
        return (o instanceof Task) && ((Task) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return "Task " + id;
    }
}
