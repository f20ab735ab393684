// Stand-in for the sound device that this machine lacks: a mixer whose output line takes audio
// at the pace of its format and discards it, so that MicroEmulator's MIDI player opens and plays.
// Registered in META-INF/services. Not part of the program.
package audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

public class DiscardingMixerProvider extends MixerProvider {
	static final Mixer.Info INFO = new Mixer.Info("Discarding mixer", "stubs", "Discards the audio it is given", "1") {
	};

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info != INFO)
			throw new IllegalArgumentException(String.valueOf(info));
		return new DiscardingMixer();
	}

	/** What a mixer and a line share: opening, controls and listeners, none of which do anything. */
	abstract static class Base implements Line {
		boolean open;

		public void open() {
			open = true;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type type) {
			return false;
		}

		public Control getControl(Control.Type type) {
			throw new IllegalArgumentException("no control " + type);
		}

		/**
		 * Listeners are never called here, whereas Java Sound lines send OPEN, CLOSE, START and
		 * STOP events to them.
		 */
		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	static class DiscardingMixer extends Base implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] { new Line.Info(SourceDataLine.class) };
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			return info.getLineClass() == SourceDataLine.class;
		}

		public Line getLine(Line.Info info) {
			if (!isLineSupported(info))
				throw new IllegalArgumentException(String.valueOf(info));
			return new DiscardingLine();
		}

		public int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException("no synchronization");
		}

		public void unsynchronize(Line[] lines) {
			throw new IllegalArgumentException("no synchronization");
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}
	}

	/** Takes audio as fast as a device would play it, and discards it. */
	static class DiscardingLine extends Base implements SourceDataLine {
		AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		int bufferSize;
		boolean running;
		long frames;

		public void open() {
			open(format);
		}

		public void open(AudioFormat format) {
			open(format, AudioSystem.NOT_SPECIFIED);
		}

		public void open(AudioFormat format, int bufferSize) {
			this.format = format;
			this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * (int) format.getFrameRate() / 2;
			open = true;
		}

		/**
		 * Sleeps for the whole play time of the data before returning, whereas a Java Sound line
		 * returns once the data fits in its buffer; 17640 bytes at the default 4-byte frames and
		 * 44100 Hz are 4410 frames, a 100 ms sleep.
		 */
		public int write(byte[] b, int off, int len) {
			int count = len / format.getFrameSize();
			try {
				Thread.sleep(count * 1000L / (long) format.getFrameRate());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			frames += count;
			return len;
		}

		/**
		 * Returns at once, whereas Java Sound's drain blocks until the queued data has played.
		 */
		public void drain() {
		}

		public void flush() {
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			return bufferSize;
		}

		/**
		 * Always reports the whole buffer as free, unlike a Java Sound line, where it shrinks as
		 * data is queued.
		 */
		public int available() {
			return bufferSize;
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			return frames * 1000000L / (long) format.getFrameRate();
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return new DataLine.Info(SourceDataLine.class, format);
		}
	}
}
