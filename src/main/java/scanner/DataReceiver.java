/*
 * Callback that hands over received bytes; UsbReader reads only the first length entries of
 * packet.
 */
package scanner;

public interface DataReceiver {
    void onDataReceived(byte[] packet, int length);
}
