package comm;

import transport.Transport;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The link as a test drives it: what is sent is kept, each send completes at once, and the bytes
 * that a reader sends are handed in with feed, or by the responder for each command.
 */
public class TestLink extends BaseCommunicator {
    public final List<byte[]> sent = new ArrayList<>();
    public Function<byte[], byte[][]> responder = command -> new byte[0][];
    public boolean failSends;

    @Override
    public void send(byte[] data) {
        synchronized (sent) {
            sent.add(data);
        }
        for (Transport listener : new ArrayList<>(listeners)) {
            if (failSends) {
                listener.writeText(data, "failed");
            } else {
                listener.write(data);
            }
        }
        for (byte[] reply : responder.apply(data)) {
            feed(reply);
        }
    }

    public void feed(byte[]... arrivals) {
        for (byte[] bytes : arrivals) {
            for (Transport listener : new ArrayList<>(listeners)) {
                listener.writeAt(bytes.clone(), bytes.length);
            }
        }
    }

    @Override public void setFastPolling(boolean fast) {}
    @Override public void close() {}
    @Override public void open() {}
    @Override public void release() {}
}
