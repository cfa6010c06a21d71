/*
 * Stand-in for the barcode device SDK (see AidcManager). A device's answer to a menu command.
 */
package com.honeywell.aidc;

public final class MenuCommandEvent {
    private final String menuCommandRes;

    public MenuCommandEvent(String menuCommandRes) {
        this.menuCommandRes = menuCommandRes;
    }

    public String getMenuCommandRes() {
        return menuCommandRes;
    }
}
