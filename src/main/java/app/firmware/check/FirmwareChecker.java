/*
 * Decides whether an input stream holds firmware this app can update. It parses the stream through
 * a handle and keeps the parsed image and the extraction result, then closes the handle. It then
 * walks every section of the image, looking for one of a fixed set of section types. The answer is
 * true only when parsing gave an image with a chipset, extraction reported SUCCESS and at least
 * one matching section exists.
 */
package app.firmware.check;

import firmware.FirmwareHandle;
import firmware.FirmwareInfo;
import firmware.FirmwareManager;
import firmware.FirmwareSection;
import firmware.TreeWalker;

import java.io.InputStream;

public class FirmwareChecker {

    public static boolean containsUpdatableFirmware(InputStream file) {
        boolean result = false;

        final FirmwareHandle firmwareHandle = FirmwareManager.createParser(file);
        firmwareHandle.size();
        final FirmwareInfo image = firmwareHandle.image();
        final FirmwareManager.ExtractResult extractResult = firmwareHandle.entry();
        firmwareHandle.version();
        // The image and the extraction result are taken before close, so the walk below works only
        // from those values once the handle is closed.
        firmwareHandle.close();

        if (image != null && image.getChipset() != null && FirmwareManager.ExtractResult.SUCCESS == extractResult) {

            // A one-element array lets the anonymous visitor set the flag, because it may only
            // capture effectively final locals.
            final boolean[] match = {false};
            TreeWalker.forEachNode(image, new TreeWalker.NodeVisitor() {
                @Override
                public void visit(FirmwareSection node) {
                    switch (node.getType()) {
                        case FIRMWARE_IH45_USB:
                        case FIRMWARE_IH45_BLE:
                        case FIRMWARE_IH45_BLE_3_2:
                        case FIRMWARE_E710_BASEBAND:
                        case FIRMWARE_E710_SOFTWARE:
                        case FIRMWARE_SILION_IH25_FOTA:
                        case FIRMWARE_SILION_SERIAL:
                        case FIRMWARE_E710_SOFTWARE_3_2:
                        case FIRMWARE_E710_BASEBAND_3_2:
                            match[0] = true;
                            break;
                    }
                }
            });
            result = match[0];
        }
        return result;
    }



}
