/*
 * Sends a file to an XModem receiver over a scanner session, encoding each outgoing byte or byte
 * array as a hex string menu command. sendFile starts a background thread that sends a download
 * command, waits for the receiver to answer 'C' (CRC mode) or NAK, and then sends the file in
 * 128-byte blocks, each with its sequence number, that number's complement and a CRC. An EOT
 * follows the last block, and the listener is told whether the transfer succeeded. Replies arrive
 * asynchronously through onDataReceived, which stores the first byte in the shared response field.
 * readResponse polls that field, and each caller clears it after acting on the byte so the next
 * wait sees only a new reply.
 */
package xmodem;

import com.honeywell.aidc.UnsupportedPropertyException;
import com.peltanex.UsbFirmwareUpdateListener;
import com.peltanex.util.ByteUtil;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeoutException;

import logging.Logger;
import scanner.CommandFrames;
import scanner.DataReceiver;
import scanner.ScannerSession;

/**
 * Acts as a DataReceiver, so the session must deliver receiver replies to onDataReceived while a
 * transfer runs.
 */
public class XmodemSender implements DataReceiver {

    /**
     * class implementing the sending side of the XModem protocol
     */

        // Start of 128-byte block
        private final byte SOH = 0x01;
        // Start of 1024 byte block
        private final byte STX = 0x02;
        // End of data stream
        private final byte EOT = 0x04;
        // Positive acknowledge
        private final byte ACK = 0x06;
        // Negative acknowledge
        private final byte NAK = 0x15;
        // Cancel (sometimes used) 2x in a row
        private final byte CAN = 0x18;

        /**
         * Optional: when it is null, progress, success and failure events are skipped.
         */
        private UsbFirmwareUpdateListener listener;
        /**
         * Holds a one-element copy of the latest reply byte, or null once it has been consumed. It
         * is volatile because the receiving thread writes it while the sending thread polls it.
         */
        private volatile byte[] response = null;
        private ScannerSession channel;

        /**
         * Xmodem constructor
         *
         * @param aScannerChannel instance of communication channel
         */
        public XmodemSender(ScannerSession aScannerChannel) {
            this.channel = aScannerChannel;
        }

        /**
         * Sent before waiting for the receiver, so the bootloader is asked to prepare for the
         * download before the 'C' or NAK is expected.
         */
        private void sendPreamble() throws UnsupportedPropertyException {
            // 시작전 bootloader에서 데이터 수신 준비 하라고 명령어 전달
            byte[] downloadCommand = CommandFrames.getFotaUpdateDownloadCommand();
            String command = ByteUtil.bytes2HexStr(downloadCommand);
            channel.sendMenuCommand(command);
        }

        /**
         * Waits briefly between response polls; cancels the transfer if interrupted
         */
        private void pause() {
            // Polling every 10 ms keeps readResponse from busy-spinning while it waits for a
            // reply.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // On interrupt, a CAN is sent so the receiver stops waiting, and then the transfer
                // is aborted with an unchecked exception. Any failure to send the CAN is ignored.
                try {
                    this.cancel();
                } catch (UnsupportedPropertyException ex) {
                }
                throw new RuntimeException("Transmission was interrupted", e);
            }
        }

        /**
         * Ends the transfer with up to 10 EOT attempts, each allowed 1 second. Only ACK counts as
         * success. CAN aborts the transfer, and any other byte or a timeout leads to another
         * attempt.
         */
        protected void sendEot() throws IOException, UnsupportedPropertyException {
            Logger.debug("XMODEM","sendEOT ");
            Timeout timeout = new Timeout(1000);
            // Allow 10 Retries
            for (int i = 0; i < 10; i++) {
                this.sendByte(EOT);
                try {
                    byte b = this.readResponse(timeout.start());
                    if (b == ACK) {
                        return;
                    } else if (b != CAN) {
                        // Clears the unexpected byte so the next attempt waits for a fresh reply
                        // instead of rereading it.
                        response = null;
                        continue; // Retry
                    } else {
                        throw new IOException("Transmission terminated");
                    }
                } catch (TimeoutException e) {
                    // send EOT again
                    e.printStackTrace();
                }
            }
            // Reached after 10 attempts without an ACK, about 10 seconds when every attempt times
            // out.
            throw new IOException("No acknowledge received for EOT");
        }

        private void notifySucceed(){
            if(null != this.listener){
                this.listener.onUpdateSucceed();
            }
        }

        /**
         * Returns true for 'C' (CRC-16 mode) and false for NAK. Other bytes are cleared and the
         * wait continues. Any exception, including the timeout, is logged and turned into an
         * IOException.
         */
        private boolean waitForReceiver(Timeout timeout) throws IOException {
            try {
                // 1. Wait for receiver ready
                while (true) {
                    byte input = this.readResponse(timeout);
                    if (input == NAK) {
                        // 일단 한번만 수신받는걸로 체크
                        Logger.debug("XMODEM","------> NAK");
                        response = null;

                        return false;
                    }
                    if (input == (byte) 'C') {
                        Logger.debug("XMODEM","------> ST_C");
                        response = null;
                        return true;
                    }
                    response = null;
                }
            }catch (Exception e){
                Logger.info("XMODEM","------> e:"+e.getLocalizedMessage());
            }
            throw new IOException("Timeout waiting for receiver");
        }

    /**
     * Set listener for file sending events
     *
     * @param listener listener for update events
     */
    public void setListener(UsbFirmwareUpdateListener listener){
            this.listener = listener;
        }

    /**
     * Notify listener that the update failed
     *
     * @param reason fail reason
     */
     private void notifyFailed(UsbFirmwareUpdateListener.FailedReason reason){
            if(null != this.listener){
                this.listener.onUpdateFailed(reason);
            }
        }

    /**
     * Send file to xmodem receiver
     *
     * @param filePath path to file
     */
     public void sendFile(final String filePath) {
            Thread sendTh = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean useCrc16 = false;
                    // stays non-zero unless the file and EOT were sent completely
                    int nTime = -1;

                    DataInputStream inputStream = null;
                    try {
                        Logger.info("XMODEM", "filePath : " + filePath);

                        // One 60-second budget covers both the preamble and the wait for the
                        // receiver's first reply.
                        Timeout timeout = new Timeout(60000).start();


                        sendPreamble(); // 부트로더에서 fota정보 수신할 준비하라고 보냄

                        // A NAK reply gives false, so the transfer is skipped and reported as
                        // failed. Only CRC mode sends data.
                        useCrc16 = waitForReceiver(timeout); // 부트로더에서 응답이 왔다면.. 펌웨어 전송준비가 되었다는 표시임

                        Logger.info("XMODEM", "userCRC16 : " + useCrc16);

                        if (useCrc16 == true) {

                            inputStream = new DataInputStream(new FileInputStream(filePath));
                            Checksum checksum = new Crc16Checksum();
                            byte buffer[] = new byte[128];

                            // SOH + 128 Byte Message + CRC
                            sendBlocks(inputStream, 1, checksum, buffer);

                            // 더이상 데이터 없음 EOT 전송
                            sendEot();

                            // Set only after every block and the EOT were acknowledged. Any
                            // exception thrown earlier leaves -1, so the finally block reports
                            // IO_ERR.
                            nTime = 0;

                        } else {
                            nTime = -1;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (UnsupportedPropertyException e) {
                        e.printStackTrace();
                    } finally {
                        // 이부분 FOTA Update Successed State
                        if (nTime == 0) {
                            notifySucceed();
                        } else {
                            // Runs after a NAK from the receiver as well as after any caught
                            // exception.
                            notifyFailed(UsbFirmwareUpdateListener.FailedReason.IO_ERR);
                        }
                        // Close the Streams
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });
            sendTh.start();
        }

    /**
     * Block numbers start at the given value and grow by one per read. sendBlock truncates them to
     * a byte, so they wrap after 255.
     */
    private void sendBlocks(DataInputStream inputStream, int blockNumber, Checksum checksum, byte[] buffer) throws IOException, UnsupportedPropertyException {
        int bytesRead;
        int totalBytesRead;
        int percent;
        Logger.info("XMODEM", "sendDataBlock ");
        // The byte count available before reading starts is the denominator for progress. For
        // example, with 1000 bytes, after two 128-byte blocks the progress is (int)(256 / 1000 *
        // 100) = 25.
        float packets = inputStream.available();

        totalBytesRead = 0;
        // Read 128 Byte Buffer
        while ((bytesRead = inputStream.read(buffer)) != -1) {

            totalBytesRead += bytesRead;
            // Passes only the number of bytes actually read. sendBlock pads the rest of the reused
            // buffer, so stale bytes from an earlier read are overwritten.
            sendBlock(blockNumber++, buffer, bytesRead, checksum);

            percent = (int) (totalBytesRead / packets * 100);
            if(null != listener){
                listener.onProgressChanged(percent);
            }
        }
    }

    /**
     * Each attempt restarts a 10-second timeout and resends the whole frame. NAK and timeout lead
     * to a resend, CAN aborts the transfer, and after 10 failed attempts an IOException is thrown.
     */
    private void sendBlock(int sequenceNumber, byte[] block, int validBytes, Checksum checksum) throws IOException, UnsupportedPropertyException {
            Timeout timeout = new Timeout(10000);

            // Block length fillup
            if (validBytes < block.length) {
                // Pads a short final block with 0x1A. For example, with 100 valid bytes, positions
                // 100 through 127 become 0x1A, so the frame and the CRC always cover the full
                // buffer length.
                while (validBytes < block.length) {
                    block[validBytes] = (byte)0x1A;
                    validBytes++;
                }
            }

            for(int attempt = 0; attempt < 10; attempt++){
                timeout.start();
                // send block
                if (block.length == 1024) {
                    // The header depends on the buffer length: 1024 bytes selects STX, and any
                    // other length, such as the 128 used here, selects SOH.
                    this.sendByte(STX);
                } else {
                    this.sendByte(SOH);
                }
                // Only the low byte of the sequence number is sent. For example, block 300 goes
                // out as 0x2C, and its complement on the next line as 0xD3.
                this.sendByte((byte) sequenceNumber);
                this.sendByte((byte) ~sequenceNumber);
                this.sendBytes(block);
                this.sendChecksum(block, checksum);
                try {
                    while (true) {
                        byte input = this.readResponse(timeout);
                        if (input == ACK) {
                            response = null;
                            return;
                        } else if (input == NAK) {
                            response = null;
                            break; // resend
                        } else if (input == CAN) {
                            response = null;
                            throw new IOException("Transmission terminated");
                        } else {
                            // Bytes other than ACK, NAK or CAN are discarded, and the wait
                            // continues under the same timeout.
                            response = null;
                        }
                    }
                }
                catch(TimeoutException e){
                    // resend
                    e.printStackTrace();
                }
            }
            throw new IOException("Too many errors caught, abandoning transfer");
        }

        /**
         * Sends the checksum in big-endian order, using getSize() bytes.
         */
        private void sendChecksum(byte[] block, Checksum checksum) throws UnsupportedPropertyException {
            byte[] data = new byte[checksum.getSize()];
            // Determine the checksum value
            long c = checksum.calculate(block);
            // Fill an array with the check value bytes
            for (int i = 0; i < checksum.getSize(); ++i) {
                // For a 2-byte checksum with value 0x1234, i=0 shifts by 8 to give 0x12 and i=1
                // shifts by 0 to give 0x34.
                int offset = (checksum.getSize() - i - 1) * 8;
                data[i] = (byte)((c >> offset) & 0xff);
            }
            // Send value in big-endian order
            this.sendBytes(data);
        }

        /**
         * Each call sends one separate menu command holding the hex text of a single byte.
         */
        private void sendByte(byte data) throws UnsupportedPropertyException {
            String txData = ByteUtil.byte2Hex(data);
            channel.sendMenuCommand(txData);
        }

        private void sendBytes(byte[] data) throws UnsupportedPropertyException {
            String txData = ByteUtil.bytes2HexStr(data);
            channel.sendMenuCommand(txData);
        }

        /**
         * Wait for response from xmodem receiver
         *
         * @param timeout timeout
         * @return first received byte
         * @throws TimeoutException if no data received until timeout expired
         */
        private byte readResponse(Timeout timeout) throws TimeoutException {
            // Returns the stored byte without clearing it. Callers must set response to null, or a
            // later call returns the same byte immediately.
            while (true) {
                if (null != response) {
                    return response[0];
                }

                if (timeout.isExpired()) {
                    throw new TimeoutException();
                } else {
                    this.pause();
                }
            }
        }

        /**
         * Send CANCEL byte to stop file transmission
         *
         * @throws UnsupportedPropertyException if the byte cannot be sent
         */
        public void cancel() throws UnsupportedPropertyException {
            // Sends a single CAN byte.
            this.sendByte(CAN);
        }

        /**
         * Expects data to hold at least one byte. Only data[0] is kept, and it replaces any reply
         * not yet consumed.
         */
        @Override
        public void onDataReceived(byte[] data, int offset) {
            byte[] reply = new byte[1];
            System.arraycopy(data, 0, reply, 0, 1);
            // A new array is assigned rather than updating the old one, so the polling thread sees
            // a complete value through the volatile field.
            response = reply;
        }

        public void reset() {
    }



}
