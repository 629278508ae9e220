/*
 * Party that can take an element: tryResume attempts the handoff, complete finishes it and
 * getValue gives the result.
 */
package channels;

import kotlinx.coroutines.internal.LockFreeLinkedListNode;
import kotlinx.coroutines.internal.Symbol;

public interface Sendable<E> {

    Object getValue();

    void complete(E element);

    Symbol tryResume(E element, LockFreeLinkedListNode.PrepareOp prepareOp);

}
