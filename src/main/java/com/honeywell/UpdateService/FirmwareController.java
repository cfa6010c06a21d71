package com.honeywell.UpdateService;

import firmware.FirmwareManager;

/**
 * The FirmwareController interface is served as a callback to inform caller some
 * specific actions when a sub-section is loaded from firmware file.
 *
 */
public interface FirmwareController {
    enum ControllerAction {
        ACTION_CONTINUE,
        ACTION_TERMINATE,
        ACTION_SKIP
    }

    /**
     * After getFirmwareTypes get a sub-section, use this method to ask caller what
     * to do.
     */
    ControllerAction decideAction(final FirmwareManager.FirmwareType type);
}
