/*
 * Passes SESSION_STATE messages to the listener's onSessionStateChange on its own thread. Since
 * one thread runs them in posting order, the listener sees states in the order consume received
 * them.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.api.session.SessionInfoListener;
import ai.velteren.sdk.api.session.SessionState;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;
import ai.velteren.sdk.session.dispatcher.SessionMessageType;

import android.os.Handler;
import android.os.HandlerThread;

public class SessionStatePublisher implements SessionMessageConsumer {

	private final HandlerThread thread = new HandlerThread("session_info_thread");

	private final SessionInfoListener listener;

	private final Handler handler;

	public SessionStatePublisher(SessionInfoListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		// Other message types are filtered out before posting, so they never reach the thread.
		if (message.getType() == SessionMessageType.SESSION_STATE) {
			handler.post(() -> dispatchSessionState(message));
		}
	}

	private void dispatchSessionState(SessionMessage message) {
		listener.onSessionStateChange((SessionState) message.getData());
	}

}
