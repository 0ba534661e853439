/*
 * Hands images to an ImageListener on a dedicated thread so that slow listeners do not block the
 * caller of consume.
 */
package ai.velteren.sdk.session.consumers;

import ai.velteren.sdk.api.images.ImageData;
import ai.velteren.sdk.api.images.ImageListener;
import ai.velteren.sdk.session.dispatcher.SessionMessage;
import ai.velteren.sdk.session.dispatcher.SessionMessageConsumer;

import android.os.Handler;
import android.os.HandlerThread;

public class ImagesPublisher implements SessionMessageConsumer {

	private final HandlerThread thread = new HandlerThread("images_thread");

	private final ImageListener listener;

	private final Handler handler;

	public ImagesPublisher(ImageListener listener) {
		this.listener = listener;
		thread.start();
		handler = new Handler(thread.getLooper());
	}

	@Override
	public void consume(SessionMessage message) {
		// No type filter is applied, so this consumer must receive only messages whose data is
		// ImageData, or the cast in dispatchImage fails.
		handler.post(() -> dispatchImage(message));
	}

	private void dispatchImage(SessionMessage message) {
		listener.onImage((ImageData) message.getData());
	}
}
