package serial;

import com.drarilor.inf.ReaderChannel;
import com.drarilor.inf.ReaderFault;
import com.honeywell.rfidservice.readers.ports.RfidUartPort;
import com.norrilin.ReaderException;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A reader channel on a serial port opened by its device path, e.g. "/dev/ttyS1", at 115200 baud
 * until setMode names another rate.
 */
public class SerialChannel implements ReaderChannel {
    private final RfidUartPort port = new RfidUartPort();
    private final String path;
    private final Map<String, Object> params = new HashMap<String, Object>();
    private FileDescriptor fd;
    private FileInputStream in;
    private FileOutputStream out;
    private int readTimeout = 1000;

    public SerialChannel(String path) throws IOException {
        this.path = path;
        open(115200);
    }

    private void open(int baud) throws IOException {
        fd = port.open(path, baud, 0);
        if (fd == null) {
            throw new IOException("Cannot open " + path);
        }
        in = new FileInputStream(fd);
        out = new FileOutputStream(fd);
    }

    @Override
    public void close() {
        if (fd != null) {
            port.close(fd);
            fd = null;
        }
    }

    @Override
    public Object getHandle() {
        return fd;
    }

    @Override
    public String getPortName() {
        return path;
    }

    @Override
    public void flush() {
        try {
            in.skip(in.available());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean setParam(String name, Object value) throws ReaderFault {
        params.put(name, value);
        return true;
    }

    @Override
    public Object getParam(String name) {
        return params.get(name);
    }

    @Override
    public int getStatus() {
        return fd != null ? 0 : -1;
    }

    @Override
    public int getAvailable() {
        try {
            return in.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public boolean hasData() throws ReaderFault {
        return getAvailable() > 0;
    }

    /**
     * Length 0 takes what is waiting; otherwise it waits up to the read timeout for length bytes
     * and takes what has come.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws ReaderFault {
        long start = System.currentTimeMillis();
        while (getAvailable() < Math.max(length, 1) && System.currentTimeMillis() - start < readTimeout) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                break;
            }
        }
        int count = Math.min(getAvailable(), buffer.length - offset);
        if (length > 0) {
            count = Math.min(count, length);
        }
        try {
            return in.read(buffer, offset, count);
        } catch (IOException e) {
            throw new ReaderFault(ReaderException.ERROR.PORT_OP_EORROR, e.getMessage());
        }
    }

    @Override
    public int write(byte[] buffer, int offset, int length) throws ReaderFault {
        try {
            out.write(buffer, offset, length);
            return 0;
        } catch (IOException e) {
            throw new ReaderFault(ReaderException.ERROR.PORT_OP_EORROR, e.getMessage());
        }
    }

    @Override
    public void setFlags(int flags) throws ReaderFault {
    }

    @Override
    public void setTimeout(int millis) throws ReaderFault {
        readTimeout = millis;
    }

    /**
     * Reopens the port at the given baud rate.
     */
    @Override
    public void setMode(int baud) throws ReaderFault {
        close();
        try {
            open(baud);
        } catch (IOException e) {
            throw new ReaderFault(ReaderException.ERROR.PORT_OP_EORROR, e.getMessage());
        }
    }
}
