package comm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import transport.Transport;

public class ReferenceHolderTest {

    @Test
    public void opensOnFirstAcquireClosesOnLastReleaseAndReleasesOnlyWithoutBorrows() {
        int[] calls = new int[3]; // open, close, release
        ReferenceHolder holder = new ReferenceHolder(new Communicator() {
            @Override public void addListener(Transport transport) {}
            @Override public void setFastPolling(boolean fast) {}
            @Override public void send(byte[] data) {}
            @Override public void close() { calls[1]++; }
            @Override public void removeListener(Transport transport) {}
            @Override public void open() { calls[0]++; }
            @Override public void release() { calls[2]++; }
        });
        holder.acquire();
        holder.acquire();
        holder.releaseRef();
        assertEquals("[1, 0, 0]", java.util.Arrays.toString(calls));
        holder.releaseRef();
        assertEquals("[1, 1, 0]", java.util.Arrays.toString(calls));

        holder.borrow();
        holder.tryRelease();
        assertEquals(0, calls[2]);
        holder.returnBorrow();
        holder.tryRelease();
        assertEquals(1, calls[2]);
    }
}
