/*
 * Contract for a byte channel that opens, sends, switches polling speed, closes and is finally
 * released, reporting its traffic to registered transports.
 */
package comm;

import app.reader.ReaderException2;
import transport.Transport;

public interface Communicator {
    void addListener(final Transport transport);

    void setFastPolling(boolean fast)throws ReaderException2;
    void send(final byte[] data)throws ReaderException2;
    void close();
    void removeListener(Transport transport);
    void open();
    void release();
    default int getStatus(){
        return -1;
    }
}
