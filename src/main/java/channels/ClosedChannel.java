/*
 * Marks a channel as closed: a list node that answers send and receive attempts by reporting the
 * closure. Its resume methods return a fixed token without completing anything. The exception
 * getters prefer the recorded closeCause over a freshly built default.
 */
package channels;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public final class ClosedChannel<E> extends ListNode implements Sendable<E> {

    /**
     * Null when the channel closed without a cause; the getters then create a new exception on
     * each call.
     */
    public Throwable closeCause;

    @Override
    public void completeResumeReceive() {
    }

    @Override
    public Symbol resumeToken(LockFreeLinkedListNode.PrepareOp prepareOp) {
        return y2.o_2.a;
    }

    @Override
    public ClosedChannel<E> getValue() {
        return this;
    }

    @Override
    public void complete(E e) {
    }

    @Override
    public Symbol tryResume(E value, LockFreeLinkedListNode.PrepareOp prepareOp) {
        return y2.o_2.a;
    }

    @Override
    public ClosedChannel<E> asReceive() {
        return this;
    }

    public final Throwable getSendException() {
        Throwable th = this.closeCause;
        return th != null ? th : new ClosedSendException("Channel was closed");
    }

    public final Throwable getReceiveException() {
        Throwable th = this.closeCause;
        return th != null ? th : new ScreenState("Channel was closed");
    }

    @Override
    public String toString() {
        return "Closed@" + y2.n0_2.b(this) + "[" + this.closeCause + "]";
    }

}
