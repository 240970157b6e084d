/*
 * Captures system audio on Windows by launching a bundled PowerShell helper script and reading its
 * stdout as raw little-endian 16-bit PCM into a fixed-size ring of samples. start() copies the
 * script to the temp directory, launches the process and starts two daemon threads: one decodes
 * stdout bytes into samples through pushSample, the other reads stderr lines for ready and error
 * markers. Consumers take chunks of chunkFrames × channels samples with the poll methods, which
 * share bufferLock with the writer thread. Only the first failure message is kept, and close()
 * stops the process, joins both threads and empties the ring.
 */
package com.quasafen.draxenrecordermod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class WasapiLoopbackCapture implements AutoCloseable {
	private static final String SCRIPT_RESOURCE = "/quasafen/wasapi_loopback.ps1";
	private static final String READY_PREFIX = "DRAXEN_WASAPI_READY";
	private static final String ERROR_PREFIX = "DRAXEN_WASAPI_ERROR";
	private final int sampleRate;
	private final int channels;
	private final int chunkFrames;
	private final String requestedDeviceName;
	private final Object bufferLock = new Object();
	/**
	 * Circular sample buffer guarded by bufferLock: ringRead is the oldest sample, ringWrite the
	 * next slot to fill and ringSize the count held. When it is full, each new sample overwrites
	 * the oldest one.
	 */
	private final short[] ring;
	private int ringRead;
	private int ringWrite;
	private int ringSize;
	private volatile Process process;
	private volatile Thread pcmThread;
	private volatile Thread diagnosticThread;
	private volatile boolean running;
	private volatile boolean ready;
	private volatile boolean closing;
	/**
	 * Null means no failure; setFailure keeps only the first message, so later errors cannot
	 * replace the root cause.
	 */
	private volatile String failureMessage;
	private volatile String readyMessage = "";
	private volatile boolean signalDetected;
	private volatile long samplesReceived;

	public WasapiLoopbackCapture(int sampleRate, int channels, int chunkFrames) {
		this(sampleRate, channels, chunkFrames, "");
	}
	public WasapiLoopbackCapture(int sampleRate, int channels, int chunkFrames, String requestedDeviceName) {
		// Inputs are clamped: the rate is at least 8000, channels are 1 or 2, a chunk is at least
		// one frame, and a null device name becomes empty.
		this.sampleRate = Math.max(8000, sampleRate);
		this.channels = Math.max(1, Math.min(2, channels));
		this.chunkFrames = Math.max(1, chunkFrames);
		this.requestedDeviceName = requestedDeviceName == null ? "" : requestedDeviceName.trim();
		// The ring holds 250 chunks or 32768 samples, whichever is larger; for example, 480 stereo
		// frames gives 480 × 2 × 250 = 240000 samples.
		this.ring = new short[Math.max(this.chunkFrames * this.channels * 250, 32768)];
	}

	/**
	 * Returns true once the process and reader threads are launched, not once audio flows; isReady
	 * becomes true only after the helper prints its ready line. On any exception the failure is
	 * recorded and close() clears the partial state.
	 */
	public boolean start() {
		if (!isWindows()) {
			this.failureMessage = "WASAPI loopback is available only on Windows";
			return false;
		}
		try {
			Path script = extractScript();
			ProcessBuilder builder = new ProcessBuilder(
				powershellPath(),
				"-NoLogo",
				"-NoProfile",
				"-NonInteractive",
				"-ExecutionPolicy",
				"Bypass",
				"-File",
				script.toString(),
				"-SampleRate",
				Integer.toString(this.sampleRate),
				"-Channels",
				Integer.toString(this.channels),
				"-DeviceName",
				this.requestedDeviceName
			);
			// Keeps the helper's stdin as a pipe, which close() closes before it destroys the
			// process.
			builder.redirectInput(ProcessBuilder.Redirect.PIPE);
			Process startedProcess = builder.start();
			// State is reset after each launch, so a restart after close() begins with no stale
			// flags, counters or failure.
			this.process = startedProcess;
			this.running = true;
			this.closing = false;
			this.ready = false;
			this.signalDetected = false;
			this.samplesReceived = 0L;
			this.failureMessage = null;

			// Each thread is given the started process itself, so it keeps reading that instance
			// even after close() sets the field to null.
			this.pcmThread = new Thread(() -> readPcm(startedProcess), "Draxen WASAPI PCM Reader");
			this.pcmThread.setDaemon(true);
			this.pcmThread.setPriority(Thread.MIN_PRIORITY);
			this.pcmThread.start();

			this.diagnosticThread = new Thread(() -> readDiagnostics(startedProcess), "Draxen WASAPI Diagnostics");
			this.diagnosticThread.setDaemon(true);
			this.diagnosticThread.start();
			return true;
		} catch (Throwable exception) {
			this.failureMessage = exception.getClass().getSimpleName() + ": " + safeMessage(exception);
			this.running = false;
			QuasaFen.LOGGER.warn("Could not start Windows WASAPI loopback: {}", this.failureMessage);
			close();
			return false;
		}
	}

	public boolean isReady() {
		return this.ready;
	}

	public boolean hasSignal() {
		return this.signalDetected;
	}

	public long samplesReceived() {
		return this.samplesReceived;
	}

	/**
	 * Also false once the PCM reader clears running at the end of its pipe, even while the process
	 * is still alive.
	 */
	public boolean isRunning() {
		Process current = this.process;
		return this.running && current != null && current.isAlive();
	}

	public boolean hasFailed() {
		return this.failureMessage != null && !this.failureMessage.isBlank();
	}

	public String failureMessage() {
		return this.failureMessage;
	}

	/**
	 * Prefers the helper's ready text, then the requested device name. When the helper is not
	 * ready and has failed, it reports the failure instead.
	 */
	public String statusMessage() {
		if (this.ready) {
			if (!this.readyMessage.isBlank()) {
				return "Windows WASAPI Loopback (" + this.readyMessage + ")";
			}
			return this.requestedDeviceName.isBlank()
				? "Windows WASAPI Loopback (default speaker/headset)"
				: "Windows WASAPI Loopback (" + this.requestedDeviceName + ")";
		}
		if (hasFailed()) {
			return "WASAPI failed: " + this.failureMessage;
		}
		if (this.requestedDeviceName.isBlank()) {
			return "Windows WASAPI Loopback (starting; default speaker/headset)";
		}
		return "Windows WASAPI Loopback (starting; " + this.requestedDeviceName + ")";
	}

	/**
	 * Returns the oldest complete chunk in FIFO order, or null when fewer than chunkFrames ×
	 * channels samples are buffered; a partial chunk stays buffered for a later call.
	 */
	public short[] pollChunk() {
		int chunkSamples = this.chunkFrames * this.channels;
		synchronized (this.bufferLock) {
			if (this.ringSize < chunkSamples) {
				return null;
			}
			short[] chunk = new short[chunkSamples];
			for (int i = 0; i < chunkSamples; i++) {
				chunk[i] = this.ring[this.ringRead];
				this.ringRead = (this.ringRead + 1) % this.ring.length;
			}
			this.ringSize -= chunkSamples;
			return chunk;
		}
	}

	/**
	 * Drops every whole chunk except the newest and returns that one. Example: with a chunk of 960
	 * samples and 3000 buffered, 3 chunks wait, 2 are skipped (1920 samples), the next 960 are
	 * returned and 120 remain.
	 */
	public short[] pollLatestChunk() {
		int chunkSamples = this.chunkFrames * this.channels;
		synchronized (this.bufferLock) {
			if (this.ringSize < chunkSamples) {
				return null;
			}
			int chunksWaiting = this.ringSize / chunkSamples;
			int chunksToSkip = Math.max(0, chunksWaiting - 1);
			int samplesToSkip = chunksToSkip * chunkSamples;
			if (samplesToSkip > 0) {
				this.ringRead = (this.ringRead + samplesToSkip) % this.ring.length;
				this.ringSize -= samplesToSkip;
			}

			short[] chunk = new short[chunkSamples];
			for (int i = 0; i < chunkSamples; i++) {
				chunk[i] = this.ring[this.ringRead];
				this.ringRead = (this.ringRead + 1) % this.ring.length;
			}
			this.ringSize -= chunkSamples;
			return chunk;
		}
	}

	/**
	 * Caps the backlog: if more than maximumBacklogChunks whole chunks wait, the oldest are
	 * dropped first, and a value below 1 counts as 1. Example: keeping 4 with 10 waiting skips 6
	 * chunks and returns the 7th.
	 */
	public short[] pollStreamChunk(int maximumBacklogChunks) {
		int chunkSamples = this.chunkFrames * this.channels;
		int keepChunks = Math.max(1, maximumBacklogChunks);
		synchronized (this.bufferLock) {
			if (this.ringSize < chunkSamples) {
				return null;
			}

			int chunksWaiting = this.ringSize / chunkSamples;
			int chunksToSkip = Math.max(0, chunksWaiting - keepChunks);
			int samplesToSkip = chunksToSkip * chunkSamples;
			if (samplesToSkip > 0) {
				this.ringRead = (this.ringRead + samplesToSkip) % this.ring.length;
				this.ringSize -= samplesToSkip;
			}

			short[] chunk = new short[chunkSamples];
			for (int i = 0; i < chunkSamples; i++) {
				chunk[i] = this.ring[this.ringRead];
				this.ringRead = (this.ringRead + 1) % this.ring.length;
			}
			this.ringSize -= chunkSamples;
			return chunk;
		}
	}

	/**
	 * Resets only the indices; the reader thread keeps appending new samples afterwards.
	 */
	public void discardBufferedAudio() {
		synchronized (this.bufferLock) {
			this.ringRead = 0;
			this.ringWrite = 0;
			this.ringSize = 0;
		}
	}

	@Override
	public void close() {
		// closing is set first, so the reader threads treat a pipe error or end of stream as a
		// shutdown rather than a failure.
		this.closing = true;
		this.running = false;
		Process current = this.process;
		this.process = null;
		if (current != null) {
			try {
				// Closes stdin before destroy; an IOException here is ignored because the process
				// is being ended anyway.
				current.getOutputStream().close();
			} catch (IOException ignored) {
			}
			current.destroy();
			// After a normal destroy the process gets 500 ms to exit and is then killed forcibly;
			// an interrupt is restored and also forces the kill.
			if (current.isAlive()) {
				try {
					if (!current.waitFor(500L, TimeUnit.MILLISECONDS)) {
						current.destroyForcibly();
					}
				} catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
					current.destroyForcibly();
				}
			}
		}
		// Each join waits at most 750 ms, so close() can return while a reader is still blocked.
		joinThread(this.pcmThread);
		joinThread(this.diagnosticThread);
		this.pcmThread = null;
		this.diagnosticThread = null;
		this.ready = false;
		this.signalDetected = false;
		this.samplesReceived = 0L;
		// The ring is emptied after the joins, so samples a reader pushed during shutdown are not
		// kept.
		synchronized (this.bufferLock) {
			this.ringRead = 0;
			this.ringWrite = 0;
			this.ringSize = 0;
		}
	}

	private void readPcm(Process currentProcess) {
		byte[] buffer = new byte[32768];
		boolean hasCarry = false;
		byte carry = 0;
		try (InputStream input = currentProcess.getInputStream()) {
			while (!this.closing) {
				int read = input.read(buffer);
				if (read < 0) {
					break;
				}
				if (read == 0) {
					continue;
				}

				// Little-endian 16-bit samples; an odd trailing byte is kept for the next read.
				int offset = 0;
				if (hasCarry) {
					short sample = (short) ((carry & 0xff) | ((buffer[0] & 0xff) << 8));
					pushSample(sample);
					hasCarry = false;
					offset = 1;
				}
				// Ends at the last complete byte pair after the offset. With a carry and 7 bytes
				// read, the offset is 1 and the pairs 1–2, 3–4, 5–6 give evenEnd 7 with nothing
				// carried; without a carry, evenEnd is 6 and byte 6 is carried.
				int evenEnd = read - ((read - offset) & 1);
				for (int i = offset; i < evenEnd; i += 2) {
					short sample = (short) (
						(buffer[i] & 0xff)
						| ((buffer[i + 1] & 0xff) << 8)
					);
					pushSample(sample);
				}
				if (evenEnd < read) {
					carry = buffer[read - 1];
					hasCarry = true;
				}
			}
		} catch (IOException exception) {
			if (!this.closing) {
				setFailure("PCM pipe failed: " + safeMessage(exception));
			}
		} finally {
			this.running = false;
			// An end of the pipe while not closing is reported only if nothing more specific was
			// recorded first, so the helper's own error line on stderr is read before. The exit
			// code is left out when the process has not yet exited.
			if (!this.closing) {
				joinThread(this.diagnosticThread);
			}
			if (!this.closing && this.failureMessage == null) {
				int exitCode = safeExitValue(currentProcess);
				setFailure("WASAPI helper exited unexpectedly"
					+ (exitCode == Integer.MIN_VALUE ? "" : " (exit " + exitCode + ")"));
			}
		}
	}

	/**
	 * Reads stderr line by line: a READY_PREFIX line marks capture ready and keeps the rest of the
	 * line as status text, an ERROR_PREFIX line records a failure, and other non-blank lines are
	 * logged.
	 */
	private void readDiagnostics(Process currentProcess) {
		try (BufferedReader reader = new BufferedReader(
			new InputStreamReader(currentProcess.getErrorStream(), StandardCharsets.UTF_8)
		)) {
			String line;
			while ((line = reader.readLine()) != null) {
				String trimmed = line.trim();
				if (trimmed.isEmpty()) {
					continue;
				}
				if (trimmed.startsWith(READY_PREFIX)) {
					this.ready = true;
					this.readyMessage = trimmed.substring(READY_PREFIX.length()).trim();
					QuasaFen.LOGGER.info("Windows WASAPI loopback ready: {}", this.readyMessage);
				} else if (trimmed.startsWith(ERROR_PREFIX)) {
					String message = trimmed.substring(ERROR_PREFIX.length()).trim();
					setFailure(message);
					QuasaFen.LOGGER.error("Windows WASAPI loopback helper: {}", trimmed);
				} else {
					QuasaFen.LOGGER.info("WASAPI: {}", trimmed);
				}
			}
		} catch (IOException exception) {
			if (!this.closing) {
				QuasaFen.LOGGER.warn("WASAPI diagnostics pipe ended: {}", safeMessage(exception));
			}
		}
	}

	/**
	 * Counts every sample and sets the signal flag once any magnitude exceeds 2, so noise within
	 * ±2 does not count. On a full ring the oldest sample is dropped to make room.
	 */
	private void pushSample(short sample) {
		this.samplesReceived++;
		if (!this.signalDetected && Math.abs(sample) > 2) {
			this.signalDetected = true;
		}
		synchronized (this.bufferLock) {
			if (this.ringSize == this.ring.length) {
				this.ringRead = (this.ringRead + 1) % this.ring.length;
				this.ringSize--;
			}
			this.ring[this.ringWrite] = sample;
			this.ringWrite = (this.ringWrite + 1) % this.ring.length;
			this.ringSize++;
		}
	}

	/**
	 * A blank message becomes a generic one. ready is always cleared, even when an earlier message
	 * is kept.
	 */
	private void setFailure(String message) {
		if (message == null || message.isBlank()) {
			message = "Unknown WASAPI failure";
		}
		if (this.failureMessage == null) {
			this.failureMessage = message;
		}
		this.ready = false;
	}

	/**
	 * Copies the bundled script to a fixed name under the temp directory on every start, replacing
	 * any earlier copy; a missing resource is reported as an IOException.
	 */
	private static Path extractScript() throws IOException {
		Path scriptDirectory = Path.of(System.getProperty("java.io.tmpdir"), "quasafen");
		Files.createDirectories(scriptDirectory);
		Path script = scriptDirectory.resolve("wasapi_loopback_v1.ps1");
		try (InputStream resource = WasapiLoopbackCapture.class.getResourceAsStream(SCRIPT_RESOURCE)) {
			if (resource == null) {
				throw new IOException("Missing bundled resource " + SCRIPT_RESOURCE);
			}
			Files.copy(resource, script, StandardCopyOption.REPLACE_EXISTING);
		}
		return script;
	}

	/**
	 * Uses the full path under SystemRoot when that file exists; otherwise it falls back to the
	 * bare executable name.
	 */
	private static String powershellPath() {
		String root = System.getenv("SystemRoot");
		if (root != null && !root.isBlank()) {
			Path absolutePath = Path.of(root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
			if (Files.isRegularFile(absolutePath)) {
				return absolutePath.toString();
			}
		}
		return "powershell.exe";
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
	}

	/**
	 * MIN_VALUE means the process has not yet exited, and readPcm then leaves the exit code out of
	 * its message.
	 */
	private static int safeExitValue(Process currentProcess) {
		try {
			return currentProcess.exitValue();
		} catch (IllegalThreadStateException exception) {
			return Integer.MIN_VALUE;
		}
	}

	private static String safeMessage(Throwable throwable) {
		String message = throwable.getMessage();
		return message == null || message.isBlank() ? throwable.toString() : message;
	}

	/**
	 * Skipping the current thread avoids a thread joining itself; an interrupt is restored rather
	 * than lost.
	 */
	private static void joinThread(Thread thread) {
		if (thread == null || thread == Thread.currentThread()) {
			return;
		}
		try {
			thread.join(750L);
		} catch (InterruptedException exception) {
			Thread.currentThread().interrupt();
		}
	}
}
