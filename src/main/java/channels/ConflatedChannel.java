/*
 * Channel that keeps at most the latest element. A new send either hands the element straight to a
 * waiting receiver or overwrites the single stored value. One lock guards the stored value, the
 * receiver handoff and receiver enqueueing, so the check in offerValue of value and receivers
 * never interleaves with enqueueReceive or pollValue.
 */
package channels;

import java.util.concurrent.locks.ReentrantLock;

import kotlinx.coroutines.internal.Symbol;
import kotlinx.coroutines.internal.UndeliveredElementException;

public class ConflatedChannel<E> extends AbstractSendChannel<E> {

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * ChannelSymbols.EMPTY means nothing is stored; any other object is the pending element.
     */
    private Object value = ChannelSymbols.EMPTY;

    public ConflatedChannel(r2.l_2<? super E, h2.q_2> onUndeliveredElement) {
        super(onUndeliveredElement);
    }

    // Replaces the stored value; a value that is dropped goes to the undelivered-element callback.
    private final UndeliveredElementException updateValue(Object element) {
        Object oldValue = this.value;
        Symbol empty = ChannelSymbols.EMPTY;
        UndeliveredElementException exception = null;
        if (oldValue != empty) {
            r2.l_2<E, h2.q_2> onUndeliveredElement = this.onUndeliveredElement;
            if (onUndeliveredElement != null) {
                exception = kotlinx.coroutines.internal.s_2.d(onUndeliveredElement, oldValue, null, 2, null);
            }
        }
        // The new element is stored even when an exception is returned, so a throwing callback
        // still leaves the newest value in place.
        this.value = element;
        return exception;
    }

    @Override
    protected String describeBuffer() {
        return "(value=" + this.value + ")";
    }

    @Override
    protected Object offerValue(E element) {
        Sendable<E> receive = null;
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            ClosedChannel<?> closed = closedForSend();
            if (closed != null) {
                return closed;
            }
            // Receivers are sought only when nothing is stored; if a value is stored, the new
            // element just replaces it.
            if (this.value == ChannelSymbols.EMPTY) {
                // A receiver whose tryResume returns null is skipped and the next one is taken.
                // The loop ends at an empty queue, at a closed marker, or at the first receiver
                // that accepts.
                do {
                    receive = takeFirstReceiveOrClosed();
                    if (receive == null) {
                        break;
                    }
                    if (receive instanceof ClosedChannel) {
                        return receive;
                    }
                } while (receive.tryResume(element, null) == null);
            }
            if (receive == null) {
                UndeliveredElementException updateValue = updateValue(element);
                if (updateValue != null) {
                    // Thrown after the new value is stored; the finally block still releases the
                    // lock.
                    throw updateValue;
                }
                return ChannelSymbols.OFFER_SUCCESS;
            }
        } finally {
            reentrantLock.unlock();
        }
        // The resumed receiver is completed outside the lock.
        receive.complete(element);
        return receive.getValue();
    }

    @Override
    protected boolean enqueueReceive(SendElement<? super E> node) {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            // Enqueueing under the same lock keeps a receiver from being added between the check
            // for receivers in offerValue and its store of the value.
            return super.enqueueReceive(node);
        } finally {
            reentrantLock.unlock();
        }
    }

    @Override
    protected final boolean isBufferAlwaysEmpty() {
        return false;
    }

    @Override
    protected final boolean isEmptyImpl() {
        return this.value == ChannelSymbols.EMPTY;
    }

    @Override
    protected Object pollValue() {
        ReentrantLock reentrantLock = this.lock;
        reentrantLock.lock();
        try {
            Object current = this.value;
            Symbol empty = ChannelSymbols.EMPTY;
            // Taking the value resets the slot to EMPTY, so each stored element is polled once.
            if (current != empty) {
                this.value = empty;
                return current;
            }
            // A stored element is still returned after close; closure is reported only once the
            // slot is empty.
            Object closed = closedForSend();
            return closed == null ? ChannelSymbols.POLL_FAILED : closed;
        } finally {
            reentrantLock.unlock();
        }
    }

}
