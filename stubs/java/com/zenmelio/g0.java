package com.zenmelio;

import com.drarilor.inf.ReaderChannel;
import com.honeywell.rfidservice.RfidFirmwareUpdateListener;
import com.norrilin.AntennaLayout;
import com.norrilin.SourceEventListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the obfuscated reader library that Gen2ReaderImpl drives: the reader, reached
 * through parameter paths. It answers as a reader whose module is not there: every exchange with
 * the module fails as a link that gets no answer, and no event ever fires.
 */
public class g0 {
    private final ReaderChannel channel;

    public enum e_2 {
        NA, EU, EU2, EU3, KR, IN, PRC, PRC2, OPEN
    }

    /**
     * An antenna port and whether it is enabled.
     */
    public static class c_2 {
        int port;
        boolean enabled;

        public c_2(int port, boolean enabled) {
            this.port = port;
            this.enabled = enabled;
        }
    }

    /**
     * Where the reader's tag and progress events go.
     */
    public static class Events {
        final List<SourceEventListener> listeners = new ArrayList<SourceEventListener>();

        public void a(SourceEventListener listener) {
            listeners.add(listener);
        }
    }

    private final Events events = new Events();

    private g0(ReaderChannel channel) {
        this.channel = channel;
    }

    public static g0 a(ReaderChannel channel, AntennaLayout layout) {
        return new g0(channel);
    }

    private ReaderCommException noAnswer() {
        return new ReaderCommException("No answer from the reader module on " + channel.getPortName());
    }

    public Events c() {
        return events;
    }

    /** Connects. */
    public void e() throws ReaderException {
        throw noAnswer();
    }

    /** Releases the reader. */
    public void f() {
    }

    /** Resets the module. */
    public void b() throws ReaderException {
        throw noAnswer();
    }

    public Object a(String path) throws ReaderException {
        throw noAnswer();
    }

    public void a(String path, Object value) throws ReaderException {
        throw noAnswer();
    }

    /** Stops reading. */
    public void a() throws ReaderException {
        throw noAnswer();
    }

    /** Starts reading in the given work mode. */
    public void a(int mode) throws ReaderException {
        throw noAnswer();
    }

    /** Reads for the given time. */
    public r0[] a(long millis) throws ReaderException {
        throw noAnswer();
    }

    /** Kills the tag. */
    public void a(n0 filter, j_2 password) throws ReaderException {
        throw noAnswer();
    }

    /** Locks the tag. */
    public void a(n0 filter, o0 action) throws ReaderException {
        throw noAnswer();
    }

    public short[] a(n0 filter, int bank, int address, int count) throws ReaderException {
        throw noAnswer();
    }

    public void a(n0 filter, int bank, int address, short[] data) throws ReaderException {
        throw noAnswer();
    }

    public void a(c_2[] ports) throws ReaderException {
        throw noAnswer();
    }

    /** Loads module firmware from the file. */
    public void a(String file, RfidFirmwareUpdateListener listener) throws IOException, ReaderException {
        throw noAnswer();
    }
}
