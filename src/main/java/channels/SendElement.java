/*
 * List node that implements Sendable and must handle closure through resumeWithClosed; its
 * getValue always reports ChannelSymbols.OFFER_SUCCESS.
 */
package channels;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public abstract class SendElement<E> extends LockFreeLinkedListNode implements Sendable<E> {

    public abstract void resumeWithClosed(ClosedChannel<?> closed);

    @Override
    public Symbol getValue() {
        return ChannelSymbols.OFFER_SUCCESS;
    }

}
