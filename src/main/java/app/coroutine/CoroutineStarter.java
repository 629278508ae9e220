package app.coroutine;

import core.Outcome;
import core.ScreenState;
import core.Unit;

import coroutines.Continuation;

import intrinsics.CoroutineIntrinsics;

import kotlinx.coroutines.internal.g_2;

import functions.TouchPacket;
import functions.Consumer;

/**
 * Starts coroutines so that a failure during start is delivered to a continuation and also thrown
 * to the caller.
 */
public final class CoroutineStarter {
	public static final void resumeWithException(
			Continuation continuation, Throwable exception) {
		resumeAndRethrow(continuation, exception);
	}

	/**
	 * Resumes the continuation with the exception and then rethrows it.
	 */
	private static final void resumeAndRethrow(Continuation<?> continuation, Throwable exception) {
		try {
			Outcome.Companion companion = Outcome.companion;
			// The completion sees the failure first, and then the same throwable is rethrown. If
			// resumeWith itself throws, that throwable is rethrown instead.
			continuation.resumeWith(Outcome.of(ScreenState.createFailure(exception)));
			throw exception;
		} catch (Throwable thrown) {
			// The catch rethrows whatever was thrown, checked or not, without a throws clause.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Starts an already created coroutine in a cancellable way.
	 * A failure while starting it is delivered to <code>fatalCompletion</code>.
	 */
	public static final void startCoroutineCancellable(Continuation<? super Unit> continuation, Continuation<?> fatalCompletion) {
		try {
			Continuation intercepted = CoroutineIntrinsics.intercepted(continuation);
			Outcome.Companion companion = Outcome.companion;
			g_2.c(intercepted, Outcome.of(Unit.INSTANCE), null, 2, null);
		} catch (Throwable e) {
			// A startup failure goes to fatalCompletion, not to the coroutine. The exception then
			// still propagates to the caller.
			resumeWithException(fatalCompletion, e);
		}

	}

	/**
	 * Creates a coroutine from the block with the given receiver and starts it in a cancellable way.
	 * A failure while starting it is delivered to <code>completion</code>.
	 */
	public static final <R, T> void startCoroutineWithReceiver(TouchPacket<? super R, ? super Continuation<? super T>, ?> block,
	                                                           R receiver,
	                                                           Continuation<? super T> completion,
	                                                           Consumer<? super Throwable, Unit> onCancellation) {
		try {
			Continuation intercepted = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createCoroutine(block, receiver, completion));
			Outcome.Companion companion = Outcome.companion;
			g_2.b(intercepted, Outcome.of(Unit.INSTANCE), onCancellation);
		} catch (Throwable e) {
			resumeWithException(completion, e);
		}

	}

	/**
	 * Variant with a default argument: when bit 4 of the mask is set, no cancellation handler is used.
	 */
	public static void startCoroutineWithReceiver(TouchPacket block, Object receiver,
	                                              Continuation completion,
	                                              Consumer onCancellation, int mask, Object unused) {
		// Only the bit with value 4 is tested. Other mask bits and the last argument are ignored.
		if ((mask & 4) != 0) {
			onCancellation = null;
		}

		startCoroutineWithReceiver(block, receiver, completion, onCancellation);
	}

	// throws the given throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
		// The cast to T is unchecked, so a checked Throwable passes through without a compile-time
		// check. This method never returns. The return type only lets callers write "throw
		// sneakyThrow(...)".
		throw (T) exception;
	}
}
