package transport;

import com.honeywell.rfidservice.rfid.TagReadData;

/**
 * Interface for receiving read callbacks during read operations.
 */
public interface TagReadListener {

    /**
     * Called when tag data is read
     * @param data The array of TagReadData read from tags
     */
    void onTagRead(TagReadData[] data);
}
