package protocol;

import com.honeywell.rfidservice.utils.ByteUtils;

import app.reader.ReaderException2;
import comm.Communicator;
import comm.ReferenceHolder;
import logging.Logger;
import transport.TagReadListener;
import transport.Transport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * <p>Title: AbstractCommunication.java</p>
 * <p>Description: This is an abstract class implements transport and reader commands interface.</p>
 */
public abstract class AbstractCommunication implements Transport, RfidCommunication {
	private static final String LOG_TAG = "DefaultCommunication";

	static boolean debugReceive;
	static boolean debugCommands;

	/**
	 * Receive buffer; only the first bufferCount bytes hold data, and the rest is slack that later
	 * appends reuse.
	 */
	byte[] buffer = null;

	/**
	 * Received frames, oldest first. Every access holds its lock; the receive side adds, while
	 * pollCommand and drainCommands take from the head.
	 */
	final List<byte[]> commands = new ArrayList<>();
	/**
	 * Starts with no permits, so sendBlocking waits until write or writeText signals the outcome
	 * of the send.
	 */
	private final Semaphore sendSignal = new Semaphore(0, true);
	/**
	 * Set by write or writeText before they release the semaphore; sendBlocking reads it only
	 * after acquiring, which orders the two.
	 */
	private boolean sendSuccess = false;
	/**
	 * Held across send and receive so concurrent sendAndWait calls cannot pick up each other's
	 * responses.
	 */
	private final Object commandLock = new Object();

	/**
	 * While false, writeAt queues each chunk as it arrives, without framing.
	 */
	private boolean useBuffer = true;

	private final List<Transport> listeners = new ArrayList<Transport>();
	private final List<TagReadListener> receiveListeners = new ArrayList<TagReadListener>();

	int bufferCount = 0;
	/**
	 * Counts successive calls that found the buffer more than twice the size needed; the second
	 * such call reallocates.
	 */
	private int shrinkCounter = 0;

	private final ReferenceHolder port;
	private Communicator communicator;

	/**
	 * Abstract Function: Parses the incoming byte stream to find the start and end of a command frame.
	 * @param buffer The byte array containing the received data.
	 * @param offset The starting offset within the existing valid data in the buffer.
	 * @param length The number of valid bytes currently in the buffer.
	 * @return A ParseResult containing the offset, length, and completeness status.
	 */
	protected abstract ParseResult parseFrame(byte[] buffer, int offset, int length);

	/**
	 * Constructs a new AbstractCommunication instance with the specified reference holder.
	 * @param port The ReferenceHolder managing the underlying physical communicator connection.
	 */
	protected AbstractCommunication(ReferenceHolder port) {
		this.port = port;
		// The communicator is borrowed here and handed back in release.
		this.communicator = port.borrow();
	}

	/**
	 * Send a command to the device and wait for a specific response.
	 * @param command The byte array of the command to send.
	 * @param timeout The maximum time in milliseconds to wait for a response.
	 * @param matcher A matcher to identify the correct response among potentially multiple received frames.
	 * @return The response data as a byte array.
	 * @throws ReaderException2 If the receiving timeouts.
	 */
	protected byte[] transceive(byte[] command, long timeout, CommandMatcher matcher) throws ReaderException2 {
		// Retries on, no flush: up to three attempts, each given the full timeout. A matching
		// frame left over in the queue from earlier can be returned.
		return transceiveChecked(command, timeout, matcher, false, true);
	}

	/**
	 * isResponse runs on the receive thread; frames it rejects are removed from the queue, not
	 * kept for a later command.
	 */
	public interface CommandMatcher {
		/**
		 * Checks if a received response data matches the original command context.
		 * @param historyCmd The original command that was sent.
		 * @param responseData The actual bytes received from the device.
		 * @return true if the response belongs to the command, false otherwise.
		 */
		public boolean isResponse(byte[] historyCmd, byte[] responseData);
	}

	/**
	 * Pauses the underlying communication with the COMM port.
	 * Triggers the close() method of the assigned Communicator.
	 */
	@Override
	public void pause() {
		communicator.close();
	}

	/**
	 * Resumes the communication with the COMM port.
	 * Triggers the open() method of the assigned Communicator.
	 */
	@Override
	public void resume() {
		communicator.open();
	}

	/**
	 * Requests the stop of the communication pipeline.
	 * Unregisters this object from the communicator.
	 * @return always true.
	 */
	@Override
	public boolean requestStop() {
		if (communicator != null) {
			communicator.removeListener(this);
		}
		return true;
	}

	/**
	 * Requests the start of the data receiving pipeline.
	 * Registers this object as a listener of the communicator.
	 * @return always true.
	 */
	@Override
	public boolean requestStart() {
		if (communicator != null) {
			communicator.addListener(this);
		}
		return true;
	}

	/**
	 * Flushes all registered listeners.
	 */
	@Override
	public void flush() {
		synchronized (listeners) {
			for (Transport listener : listeners) {
				listener.flush();
			}
		}
	}

	/**
	 * Closes all registered listeners.
	 */
	@Override
	public void close() {
		synchronized (listeners) {
			for (Transport listener : listeners) {
				listener.close();
			}
		}
	}

	protected int available() {
		synchronized (commands) {
			if (debugCommands) {
				Logger.d(LOG_TAG, "available: " + commands.size() + " " + commands);
			}
			return commands.size();
		}
	}

	/**
	 * Clear all commands stored in this abstract communication.
	 */
	public void clearCommands() {
		if (debugCommands) {
			Logger.d(LOG_TAG, "clear: " + commands);
		}
		synchronized (commands) {
			commands.clear();
		}
	}

	protected int getStatus() {
		return communicator.getStatus();
	}

	/**
	 * Get the port.
	 * @return The internal port object.
	 */
	ReferenceHolder getPort() {
		return port;
	}

	/**
	 * Returns the live list, not a copy; iterate it under its own lock as addReceiveListener and
	 * release do.
	 */
	public List<TagReadListener> getReceiveListeners() {
		return receiveListeners;
	}

	/**
	 * Removes and returns the oldest frame, or null when the queue is empty.
	 */
	protected byte[] pollCommand() {
		synchronized (commands) {

			int nreces = commands.size();
			if (debugCommands) {
				Logger.d(LOG_TAG, "nrecvs: " + nreces);
			}
			if (nreces > 0) {
				byte[] comm = commands.get(0);
				if (debugCommands) {
					Logger.d(LOG_TAG, "Get command: " + ByteUtils.bytes2HexStr_v3(comm));
				}
				commands.remove(0);
				return comm;
			}
		}
		return null;
	}

	/**
	 * Releases all resources held by this communication instance.
	 */
	@Override
	public void release() {
		// communicator is cleared first, which turns requestStart and requestStop into no-ops.
		communicator = null;
		port.returnBorrow();
		port.tryRelease();
		synchronized (listeners) {
			listeners.clear();
		}
		synchronized (receiveListeners) {
			receiveListeners.clear();
		}
	}

	/**
	 * The queue is cleared once, before any attempt, not between retries. A null or empty response
	 * counts as a failed attempt; exceptions from an attempt are logged and the next one runs.
	 */
	protected byte[] transceiveChecked(byte[] command, long timeout, CommandMatcher matcher, boolean flush,
			boolean retry) throws ReaderException2 {
		if (flush) {
			clearCommands();
		}
		if (retry) {
			int retry_times = 3;
			while (retry_times-- > 0) {
				try {
					byte[] resp;
					resp = sendAndWait(command, timeout, matcher);
					if (resp != null && resp.length > 0) {
						return resp;
					}
				} catch (ReaderException2 ex) {
					Logger.e(ex);
				}
			}
			throw new ReaderException2("Failure of receiving data after retries");
		} else {
			return sendAndWait(command, timeout, matcher);
		}
	}

	/**
	 * Takes at most maxSize frames from the head, in order; clearing the subList removes them from
	 * the queue. maxSize must not be negative, or subList throws.
	 */
	protected List<byte[]> drainCommands(int maxSize) {
		synchronized (commands) {
			if (debugCommands) {
				Logger.d(LOG_TAG, "clear: " + commands);
			}
			List<byte[]> ret;
			if (commands.size() > maxSize) {
				List<byte[]> current = commands.subList(0, maxSize);
				ret = new ArrayList<byte[]>(current);
				current.clear();
			} else {
				ret = new ArrayList<byte[]>(commands);
				commands.clear();
			}
			return ret;
		}
	}

	/**
	 * Synchronized on this, so only one send waits for the completion signal at a time. The wait
	 * has no timeout; it ends only on write, writeText or interrupt.
	 */
	protected synchronized void sendBlocking(byte[] data) throws ReaderException2 {
		// Reset so the result of an earlier send is not read as this one's.
		sendSuccess = false;
		communicator.send(data);
		try {
			sendSignal.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			Logger.e(e);
			throw new ReaderException2("Failed to wait for sending result");
		}
		if (!sendSuccess) {
			throw new ReaderException2("Data not send");
		}
	}

	/**
	 * Returns null when no frame is accepted before the deadline. A timeout of zero or less throws
	 * at the first check. With a null matcher the first queued frame is taken.
	 */
	protected byte[] sendAndWait(byte[] command, long timeout, CommandMatcher matcher) throws ReaderException2 {
		long startTime = System.currentTimeMillis();
		TimeoutChecker timeoutChecker = new TimeoutChecker(startTime, timeout, "Communication timeout");
		this.communicator.setFastPolling(true);
		ReceiveExecutor receiveExecutor;
		try {
			timeoutChecker.checkTimeout();
			synchronized (this.commandLock) {
				timeoutChecker.checkTimeout();
				sendBlocking(command);
				long sendEndTime = System.currentTimeMillis();

				timeoutChecker.checkTimeout();
				receiveExecutor = new ReceiveExecutor(this, (byte[] resp) -> {
					if (matcher != null) {
						return matcher.isResponse(command, resp);
					} else {
						return true;
					}
				});
				timeoutChecker.checkTimeout();
				// The receive window is what is left after sending: with timeout 500 and a send that
				// took 120 ms, frames are awaited for 380 ms.
				receiveExecutor.execute(timeout - (sendEndTime - startTime));
			}
			// Ends the thread that each ReceiveExecutor creates for itself.
			receiveExecutor.stop();
		} finally {
			this.communicator.setFastPolling(false);
		}
		return receiveExecutor.getResponse();
	}

	/**
	 * Sends nothing; only waits for a frame the matcher accepts against command, optionally
	 * clearing the queue first.
	 */
	protected byte[] transceiveFlush(byte[] command, long timeout, CommandMatcher matcher, boolean flush)
			throws ReaderException2 {
		long startTime = System.currentTimeMillis();
		TimeoutChecker timeoutChecker = new TimeoutChecker(startTime, timeout, "Communication timeout");
		this.communicator.setFastPolling(true);
		try {
			timeoutChecker.checkTimeout();

			if (flush) {
				clearCommands();
			}

			timeoutChecker.checkTimeout();
			ReceiveExecutor receiveExecutor = new ReceiveExecutor(this, (byte[] resp) -> {
				if (matcher != null) {
					return matcher.isResponse(command, resp);
				} else {
					return true;
				}
			});
			// The window is the time left after the optional clear.
			long timeN = timeout - (System.currentTimeMillis() - startTime);

			timeoutChecker.checkTimeout();
			receiveExecutor.execute(timeN);
			receiveExecutor.stop();
			return receiveExecutor.getResponse();
		} finally {
			this.communicator.setFastPolling(false);
		}
	}

	/**
	 * Adds a transport listener to the transport.
	 * @param listener (Transport) The Transport listener to be added.
	 */
	@Override
	public void addListener(Transport listener) {
		// Duplicates are kept, so a listener added twice gets each callback twice; removeListener
		// drops one entry per call.
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public void addReceiveListener(TagReadListener listener) {
		if (listener != null) {
			synchronized (receiveListeners) {
				receiveListeners.add(listener);
			}
		}
	}

	/**
	 * Opens all registered listeners.
	 */
	@Override
	public void open() {
		synchronized (listeners) {
			for (Transport listener : listeners) {
				listener.open();
			}
		}
	}

	/**
	 * Removes a transport listener from the transport.
	 * @param listener (Transport) The Transport listener to be removed.
	 */
	@Override
	public void removeListener(Transport listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Writes data to the transport's listeners.
	 * @param data (byte[]) The data to write to the transport.
	 */
	@Override
	public void write(byte[] data) {
		// write serves as the send-complete signal: success is recorded, then sendBlocking is
		// woken.
		sendSuccess = true;
		sendSignal.release();
		synchronized (listeners) {
			for (Transport listener : listeners) {
				listener.write(data);
			}
		}
	}

	/**
	 * <p>Title: handleBytes(byte[] data, int length)</p>
	 * <p>Description: COMM data parser</p>
	 * @param data COMM data.
	 * @param length The number of received bytes.
	 */
	public void handleBytes(byte[] data, int length) {
		if (data == null || length <= 0) {
			return;
		}
		if (debugReceive) {
			Logger.d(LOG_TAG, "Debug: Handle " + length + " bytes " + this);
		}

		// copy bytes recved to comm buffer to parse
		if (buffer != null) {
			// Shift binds looser than plus, so this tests for a buffer more than twice the bytes
			// needed. Example: length 100, 10 held plus 20 new gives 100 > 60.
			if (buffer.length > (bufferCount + length) << 1) {
				// To large buffer, shrink
				if (++shrinkCounter >= 2) {
					// Shrink for 2 times
					byte[] tmp = new byte[bufferCount + length];
					// Second oversized call in a row: reallocate to exactly the bytes held plus
					// the new ones.
					System.arraycopy(buffer, 0, tmp, 0, bufferCount);
					System.arraycopy(data, 0, tmp, bufferCount, length);
					this.buffer = tmp;
					shrinkCounter = 0;
					if (debugReceive) {
						Logger.d(LOG_TAG, "Debug: Buffer size changed to " + buffer.length);
					}
				} else {
					// Room is certain here, since the buffer is more than twice the needed size.
					System.arraycopy(data, 0, buffer, bufferCount, length);
				}
			} else {
				if (buffer.length - bufferCount >= length) {
					System.arraycopy(data, 0, buffer, bufferCount, length);
					shrinkCounter = 0;
				} else {
					byte[] tmp = new byte[bufferCount + length];
					System.arraycopy(buffer, 0, tmp, 0, bufferCount);
					System.arraycopy(data, 0, tmp, bufferCount, length);
					this.buffer = tmp;
					shrinkCounter = 0;
					if (debugReceive) {
						Logger.d(LOG_TAG, "Debug: Buffer size changed to " + buffer.length);
					}
				}
			}
			bufferCount += length;
		} else {
			buffer = new byte[length];
			System.arraycopy(data, 0, buffer, 0, length);
			bufferCount = length;
			shrinkCounter = 0;
			if (debugReceive) {
				Logger.d(LOG_TAG, "Debug: Buffer size changed to " + buffer.length);
			}
		}

		while (true) {
			// Loops while complete frames remain; each one is removed from the head and parsing
			// restarts at offset 0.
			ParseResult result = parseFrame(buffer, 0, bufferCount);
			// A null result from parseFrame discards everything held.
			if (result == null) {
				bufferCount = 0;
				if (debugReceive) {
					Logger.d(LOG_TAG, "Debug: Check received data return null");
				}
				return;
			}
			if (!result.complete) {
				// Incomplete with a nonzero offset means the first offset bytes cannot start a
				// frame; they are dropped and the rest waits for more data.
				if (result.offset > 0) {
					// Offset at or past the held bytes leaves nothing worth keeping.
					if (bufferCount <= result.offset) {
						bufferCount = 0;
						if (debugReceive) {
							Logger.d(LOG_TAG, "Debug: All data received wrong");
						}
						return;
					}
					// drop the invalid leading bytes
					bufferCount -= result.offset;
					System.arraycopy(buffer, result.offset, buffer, 0, bufferCount);
					if (debugReceive) {
						Logger.d(LOG_TAG, "Debug: " + result.offset + " bytes data received wrong");
					}
					return;
				}
				// Offset 0 means a frame has begun but not ended; all bytes are kept for the next
				// call.
				if (debugReceive) {
					Logger.d(LOG_TAG, "Debug: partial command");
				}
				return;
			}

			// the whole buffer is exactly one command
			if (result.offset == 0 && result.length == bufferCount) {
				boolean handled = verify(buffer, 0, bufferCount);
				if (debugReceive) {
					Logger.d(LOG_TAG, "Listener " + this + " handle the command, result " + handled);
				}
				// Every listener's verify runs even when this object already accepted the frame,
				// because the listener check comes before handled and does not stop at the first
				// match.
				if (anyListenerMatches((Transport listener) -> listener.verify(this.buffer, 0, this.bufferCount))
						|| handled) {
					// When the frame fills the array exactly, the array itself is queued and
					// buffer set to null, so it is never written again; the next call allocates a
					// new one.
					if (bufferCount == buffer.length) {
						synchronized (commands) {
							if (debugCommands) {
								Logger.d(LOG_TAG, "ADD: " + commands);
							}
							commands.add(buffer);
						}
						if (debugReceive) {
							Logger.d(LOG_TAG, "Debug: cache all received data as command<" + buffer.length + ">");
						}
						buffer = null;
					} else {
						byte[] responseData = new byte[bufferCount];
						System.arraycopy(buffer, 0, responseData, 0, bufferCount);
						synchronized (commands) {
							if (debugCommands) {
								Logger.d(LOG_TAG, "ADD: " + commands);
							}
							commands.add(responseData);
						}
						if (debugReceive) {
							Logger.d(LOG_TAG, "Debug: cache all received data " + bufferCount + " bytes of command");
						}
					}
				}
				bufferCount = 0;
				return;
			}

			// The frame sits inside the buffer; bytes before result.offset are discarded together
			// with it.
			boolean handled = verify(buffer, result.offset, result.length);
			if (debugReceive) {
				Logger.d(LOG_TAG, "Listener " + this + " handle the command, result " + handled);
			}
			if (anyListenerMatches((Transport listener) -> listener.verify(
					this.buffer, result.offset, result.length)) || handled) {
				byte[] responseData = new byte[result.length];
				System.arraycopy(buffer, result.offset, responseData, 0, result.length);

				synchronized (commands) {
					if (debugCommands) {
						Logger.d(LOG_TAG, "ADD: " + commands);
					}
					commands.add(responseData);
				}
				if (debugReceive) {
					Logger.d(LOG_TAG, "Debug: cache " + result.length + " bytes of command");
				}
			}
			// Example: 30 bytes held, frame at offset 2 with length 10, so 12 are consumed and 18
			// moved to the head.
			int consumed = result.offset + result.length;
			bufferCount -= consumed;
			// wait for next response data
			if (bufferCount <= 0) {
				return;
			}
			System.arraycopy(buffer, consumed, buffer, 0, bufferCount);
			if (debugReceive) {
				Logger.d(LOG_TAG, "Debug: move " + bufferCount + " bytes from " + (result.offset + result.length) + " to head");
			}
		}
	}

	/**
	 * Writes text data to the transport's listeners.
	 * @param data (byte[]) The data to write to the transport.
	 * @param text (String) The text data to write to the transport.
	 */
	@Override
	public void writeText(byte[] data, String text) {
		// writeText signals the send as failed, so sendBlocking throws.
		sendSuccess = false;
		sendSignal.release();
		synchronized (listeners) {
			for (Transport listener : listeners) {
				listener.writeText(data, text);
			}
		}
	}

	/**
	 * Does not stop at the first match, so every listener sees the frame.
	 */
	private boolean anyListenerMatches(ListenerPredicate pred) {
		boolean result = false;
		synchronized (this.listeners) {
			for (Transport listener : this.listeners) {
				if (pred.matches(listener)) {
					result = true;
				}
				if (debugReceive) {
					Logger.d(LOG_TAG, "Listener " + listener + " handle the command, result " + result);
				}
			}
		}
		return result;
	}

	/**
	 * Implements the interface {@link Transport#writeAt writeAt}.
	 * @see Transport#writeAt(byte[], int)
	 */
	@Override
	public void writeAt(byte[] comm, int length) {
		if (useBuffer == true) {
			handleBytes(comm, length);
		} else {
			byte[] responseData = new byte[length];
			System.arraycopy(comm, 0, responseData, 0, length);
			synchronized (commands) {
				if (debugCommands) {
					Logger.d(LOG_TAG, "ADD: " + commands);
				}
				commands.add(responseData);
			}
		}
	}

	/**
	 * The deadline is start plus timeout; checkTimeout throws once the clock reaches it, so a
	 * timeout of 0 fails at the first check.
	 */
	private static class TimeoutChecker {
		private final long deadline;
		private final String message;

		private TimeoutChecker(long startTime, long maxTimeout, String message) {
			this.deadline = startTime + maxTimeout;
			this.message = message;
		}

		public void checkTimeout() throws ReaderException2 {
			if (System.currentTimeMillis() >= deadline) {
				throw new ReaderException2(message);
			}
		}
	}

	/**
	 * Filled by parseFrame. Complete means a frame lies at offset with length bytes. Incomplete
	 * with offset above 0 drops the first offset bytes; with offset 0, more data is needed.
	 */
	public static class ParseResult {
		public int offset = 0;
		public int length = 0;
		public boolean complete = false;
	}

	private static interface ListenerPredicate {
		boolean matches(Transport listener);
	}

	/**
	 * Polls the command queue every 20 ms on a thread of its own; execute blocks until the future
	 * is cancelled by a match, a timeout or loss of the communication.
	 */
	protected static class ReceiveExecutor implements Runnable {
		byte[] response = null;
		long timeout = 0;
		long startTime = 0;
		ReceiveCheck receiveCheck = null;
		ScheduledFuture<?> future = null;
		ScheduledExecutorService executor = null;
		/**
		 * Weak, so the polling task does not keep the communication alive; if it is collected,
		 * polling stops.
		 */
		WeakReference<AbstractCommunication> communication;

		public interface ReceiveCheck {
			boolean accept(byte[] response);
		}

		public ReceiveExecutor(AbstractCommunication communication) {
			executor = Executors.newSingleThreadScheduledExecutor();
			this.communication = new WeakReference<AbstractCommunication>(communication);
		}

		public ReceiveExecutor(AbstractCommunication communication, ReceiveCheck check) {
			this(communication);
			if (debugCommands) {
				Logger.d(LOG_TAG, "ReceiveExecutor: " + communication + " " + this + " receive check: " + receiveCheck);
			}
			this.receiveCheck = check;
		}

		public void execute(long timeout) {
			this.timeout = timeout;
			startTime = Calendar.getInstance().getTimeInMillis();
			// Cancellation is the normal way out: get then throws CancellationException, logged
			// only when no response arrived.
			future = executor.scheduleAtFixedRate(this, 0, 20, TimeUnit.MILLISECONDS);
			try {
				future.get();
			} catch ( ExecutionException | InterruptedException e) {
				// Execution error
				if (e instanceof InterruptedException) {
					Thread.currentThread().interrupt();
				}
				Logger.e(e);
			} catch (CancellationException e) {
				if (response == null) {
					// Timeout with null response
					Logger.e(e);
				}
			}
		}

		/**
		 * Must be called after execute to end the thread this executor owns.
		 */
		public void stop() {
			executor.shutdownNow();
		}

		public byte[] getResponse() {
			return response;
		}

		@Override
		public void run() {
			if (debugCommands) {
				Logger.d(LOG_TAG, "run()");
			}
			AbstractCommunication comm = communication.get();
			if (null == comm) {
				future.cancel(true);
				Logger.w(LOG_TAG, "Communication lost.");
				future.cancel(false);
				return;
			}
			int available = comm.available();
			if (debugCommands) {
				Logger.d(LOG_TAG, "available: " + available);
			}
			int i = 0;
			// Handles at most the frames counted at the start of this pass; later ones wait for
			// the next tick.
			while (i++ < available) {
				response = comm.pollCommand();
				if (response == null) {                           // Received nothing
					break;                                   // Wait
				} else if (receiveCheck == null) {                // Received a command frame, no diff
					future.cancel(false);                         // to the protocol instance, finish.
				} else {
					if (receiveCheck.accept(response)) {          // Receive a command frame, to check
						future.cancel(false);                     // if it is the target command.
						break;
					} else {                                      // Response check failed, ignore this
						// A rejected frame has already been removed from the queue, so it is lost
						// to later commands.
						response = null;                      // response
					}
				}
			}
			Calendar currTime = Calendar.getInstance();
			// A negative timeout never expires, so polling goes on until a frame is accepted. The
			// check runs after polling, so the wait can overrun by about one 20 ms period.
			if (timeout >= 0) {
				if (currTime.getTimeInMillis() - startTime >= timeout) {
					future.cancel(false);
				}
			}
		}
	}
}
