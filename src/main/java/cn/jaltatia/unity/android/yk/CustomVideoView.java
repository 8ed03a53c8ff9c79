package cn.jaltatia.unity.android.yk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that tells its PlayPauseListener when playback starts and pauses, whether the
 * media controller or the code asked for it.
 */
public class CustomVideoView extends VideoView {

	public interface PlayPauseListener {
		void onPlay();
		void onPause();
	}

	private PlayPauseListener listener;

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPlayPauseListener(PlayPauseListener listener) {
		this.listener = listener;
	}

	@Override
	public void start() {
		super.start();
		if (listener != null) {
			listener.onPlay();
		}
	}

	@Override
	public void pause() {
		super.pause();
		if (listener != null) {
			listener.onPause();
		}
	}
}
