package app.reader;

import android.content.Context;

import com.honeywell.rfidservice.readers.E710.E710Reader;
import com.honeywell.rfidservice.readers.E710.FrequencyBand;
import com.honeywell.rfidservice.readers.communicators.defaults.bt.CommunicatorFactory;
import com.honeywell.rfidservice.readers.communicators.defaults.bt.ConnectionType;
import com.honeywell.rfidservice.rfid.AntennaPower;
import com.honeywell.rfidservice.rfid.BankInfo;
import com.honeywell.rfidservice.rfid.Gen2;
import com.honeywell.rfidservice.rfid.OnTagReadListener;
import com.honeywell.rfidservice.rfid.ReaderModel;
import com.honeywell.rfidservice.rfid.Region;
import com.honeywell.rfidservice.rfid.RegionV2;
import com.honeywell.rfidservice.rfid.TagAdditionData;
import com.honeywell.rfidservice.rfid.TagReadData;
import com.honeywell.rfidservice.rfid.TagReadOption;
import com.honeywell.rfidservice.rfid.WorkMode;
import comm.Communicator;
import comm.ReferenceHolder;
import logging.Logger;
import protocol.AbstractCommunication;
import protocol.RfidCommunication;
import reader.ModuleReader;
import serialcomm.SerialCommunicator;
import transport.NullTransport;
import transport.ReadCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The reader core of AbstractRfidReader: the link to the reader and the E710 protocol over it,
 * under the names that the reader classes call.
 */
public class HoneywellReader {
    private static final String TAG = "HoneywellReader";
    /** How long the model probe waits for each answer. */
    private static final long PROBE_TIMEOUT = 500;

    private final Communicator link;
    private final ReferenceHolder holder;
    private final AbstractCommunication protocol;
    private final List<OnTagReadListener> tagReadListeners = new CopyOnWriteArrayList<>();
    /** Whether open() has opened the link; the probe opens it only for its own time otherwise. */
    private boolean opened;

    private HoneywellReader(Communicator link) {
        this.link = link;
        this.holder = new ReferenceHolder(link);
        this.protocol = new E710Reader.Builder().setConnection(holder).build();
        protocol.addReceiveListener(tags -> {
            for (OnTagReadListener listener : tagReadListeners) {
                listener.onTagRead(tags);
            }
        });
    }

    /**
     * Builds the link from one of: a Communicator, a UART path, or a context with a Bluetooth
     * LE address; build() gives null when none is set.
     */
    public static class ReaderBuilder {
        private Communicator link;
        private String bleAddress;
        private Context context;

        public ReaderBuilder setLinkConfig(Communicator link) {
            this.link = link;
            return this;
        }

        public ReaderBuilder setBleAddress(String address) {
            this.bleAddress = address;
            return this;
        }

        public ReaderBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public ReaderBuilder setUartPath(String path) throws ReaderException2 {
            this.link = new SerialCommunicator.SerialBuilder().setPath(path).build();
            return this;
        }

        public HoneywellReader build() {
            Communicator communicator = link;
            if (communicator == null) {
                communicator = new CommunicatorFactory.Builder().setContext(context).setAddress(bleAddress)
                        .setType(ConnectionType.TYPE_BLE).build();
            }
            return communicator == null ? null : new HoneywellReader(communicator);
        }
    }

    /**
     * The channels of every band the model knows, in kHz; empty for a model without bands.
     */
    public static int[] getAllHopTable(ReaderModel model) {
        return ReaderModel.E710 == model ? FrequencyBand.getAllHopTable() : new int[0];
    }

    /**
     * Asks the reader what it is: the E710 reset and version commands first, then the module
     * reader's version command, each answer awaited PROBE_TIMEOUT ms.
     */
    public synchronized ReaderModel detectModel() {
        boolean ownOpen = !opened;
        if (ownOpen) {
            link.open();
        }
        try {
            if (probe(protocol, 0) || probe(protocol, 1)) {
                return ReaderModel.E710;
            }
            ModuleReader module = new ModuleReader(holder);
            try {
                return probe(module, 0) ? ReaderModel.SILION : ReaderModel.UNKNOWN;
            } finally {
                module.release();
            }
        } finally {
            if (ownOpen) {
                link.close();
            }
        }
    }

    private boolean probe(RfidCommunication model, int index) {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        NullTransport listener = new NullTransport() {
            @Override
            public void writeAt(byte[] data, int length) {
                synchronized (received) {
                    received.write(data, 0, length);
                }
            }
        };
        link.addListener(listener);
        try {
            link.send(model.getRawResponse(index));
            for (long end = System.currentTimeMillis() + PROBE_TIMEOUT; System.currentTimeMillis() < end; Thread.sleep(20)) {
                byte[] bytes;
                synchronized (received) {
                    bytes = received.toByteArray();
                }
                if (model.parseResponse(bytes).found) {
                    return true;
                }
            }
        } catch (ReaderException2 | InterruptedException e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            Logger.logException(TAG, e);
        } finally {
            link.removeListener(listener);
        }
        return false;
    }

    /** The model that the protocol speaks. */
    public ReaderModel getModel() {
        return protocol.getReaderModel();
    }

    /** Starts taking the reader's frames and opens the link, which also loads the reader's regions. */
    public synchronized boolean open() {
        protocol.requestStart();
        if (!opened) {
            opened = true;
            protocol.resume();
        }
        return true;
    }

    public boolean stopAccepting() {
        return protocol.requestStop();
    }

    /** Closes the link. */
    public synchronized boolean connect() {
        if (opened) {
            opened = false;
            protocol.pause();
        }
        return true;
    }

    /** Lets go of the protocol and the link. */
    public boolean close() {
        protocol.release();
        return true;
    }

    public void addTagReadListener(OnTagReadListener listener) {
        tagReadListeners.add(listener);
    }

    public void removeTagReadListener(OnTagReadListener listener) {
        tagReadListeners.remove(listener);
    }

    public boolean read(TagReadOption option) {
        return protocol.read(option);
    }

    public boolean readWithData(TagAdditionData data, TagReadOption option) {
        return protocol.read(data, option);
    }

    public boolean readBank(BankInfo bank, TagAdditionData data, TagReadOption option) {
        return protocol.readBankWithData(bank, data, option);
    }

    public boolean readBankPair(BankInfo bank1, BankInfo bank2, TagReadOption option) {
        return protocol.readBanks(bank1, bank2, option);
    }

    public TagReadData[] readTagsSync(int timeout) {
        return protocol.syncRead(timeout);
    }

    public TagReadData[] readTagsSyncWithData(TagAdditionData data, int timeout) {
        return protocol.syncRead(data, timeout);
    }

    public boolean stopRead() {
        return protocol.stopRead();
    }

    /** Sends the reader software in the file (an E710 software upgrade). */
    public boolean startReading(String path, ReadCallback callback, boolean reboot) {
        return protocol.eraseTag(path, callback, reboot);
    }

    /** Sends the baseband software in the file (an E710 baseband upgrade). */
    public boolean startReadingWithFilter(String path, ReadCallback callback, boolean reboot) {
        return protocol.verifyTag(path, callback, reboot);
    }

    public RegionV2[] getAllRegions() {
        return protocol.getAllRegions();
    }

    public RegionV2[] getSupportRegions() {
        return protocol.getSupportRegions();
    }

    public Region getRegion() throws ReaderException2 {
        return protocol.getRegion();
    }

    public boolean setRegion(Region region) {
        return protocol.setRegion(region);
    }

    /** Empty for a region that the reader has no band for. */
    public int[] getEntireFreqHopTable(Region region) {
        try {
            return protocol.getEntireFreqHopTable(region);
        } catch (ReaderException2 e) {
            Logger.logException(TAG, e);
            return new int[0];
        }
    }

    /** Null when the reader does not tell. */
    public int[] getFreqHopTable() {
        try {
            return protocol.getFreqHopTable();
        } catch (ReaderException2 e) {
            Logger.logException(TAG, e);
            return null;
        }
    }

    public boolean setFreqHopTable(List<Integer> frequencies) {
        return protocol.setFreqHopTable(frequencies);
    }

    public AntennaPower[] getAntennaPower() {
        return protocol.getAntennaPower();
    }

    public boolean setAntennaPower(AntennaPower[] powers) {
        return protocol.setAntennaPower(powers);
    }

    public String getHardwareVersion() {
        return protocol.getHardwareVersion();
    }

    public String getSoftwareVersion() {
        return protocol.getSoftwareVersion();
    }

    public int getProfile() throws ReaderException2 {
        return protocol.getProfile();
    }

    public boolean setProfile(int profile) {
        return protocol.setProfile(profile);
    }

    public Gen2.Session getSession() {
        return protocol.getSession();
    }

    public boolean setSession(Gen2.Session session) {
        return protocol.setSession(session);
    }

    public boolean setTarget(int target) {
        return protocol.setTarget(target);
    }

    public boolean setQ(int q) {
        return protocol.setQ(q);
    }

    public boolean setWorkMode(WorkMode mode) {
        return protocol.setWorkMode(mode);
    }

    public float getTemperature() throws ReaderException2 {
        return protocol.getTemperature();
    }

    public String readTagData(String epc, int bank, int address, int length, String password) throws ReaderException2 {
        return protocol.readTagData(epc, bank, address, length, password);
    }

    public int writeTagData(String epc, int bank, int address, String data, String password) throws ReaderException2 {
        return protocol.writeTagData(epc, bank, address, data, password);
    }

    public boolean lockTag(String epc, Gen2.LockBank bank, Gen2.LockType type, String password) throws ReaderException2 {
        return protocol.lockTag(epc, bank, type, password);
    }

    public boolean killTag(String epc, String password) {
        return protocol.killTag(epc, password);
    }
}
