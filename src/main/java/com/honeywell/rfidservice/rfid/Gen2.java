/*
 * Groups the Gen2 protocol enums used by reader operations: lock types and lockable memory banks,
 * each resolvable from free text, and the inventory session, which converts both ways to the SDK's
 * SessionE. Text lookups are lenient: unmatched text yields a fixed default rather than an
 * exception.
 */
package com.honeywell.rfidservice.rfid;

import com.norrilin.Gen2.SessionE;

/**
 *  The file contains various enums specific to the Gen2 protocol.
 */

public class Gen2 {
    /**
     * Type of lock applied to a memory bank.
     */
    public enum LockType {
        /** Unlock*/
        UNLOCK                  ("Unlock"),
        /** Temporary lock */
        TEMPORARY_LOCK          ("Temporary Lock"),
        /** Permanent lock */
        PERMANENT_LOCK          ("Permanent Lock");

        /**
         * Display label; get matches against this text, not against the constant name.
         */
        private String mName;

        LockType(String name) {
            mName = name;
        }

        /**
         * Upper-cases both sides and returns the first constant, in declaration order, whose label
         * is contained in the input. For example, "temporary lock on epc" yields TEMPORARY_LOCK,
         * and text matching none yields UNLOCK. A null name throws NullPointerException.
         */
        public static LockType get(String name) {
            for (LockType type : LockType.values()) {
                if (name.toUpperCase().contains(type.mName.toUpperCase()))
                    return type;
            }
            return UNLOCK;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Memory banks that can be locked.
     */
    public enum LockBank {
        /** Access password */
        ACCESS_PASSWORD(    "Access Password"),
        /** Kill password */
        KILL_PASSWORD(      "Kill Password"),
        /** EPC bank */
        EPC(                "Epc"),
        /** Tag Id bank */
        TID(                "Tid"),
        /** User data bank */
        USER(               "User");

        private String mName;

        LockBank(String name) {
            this.mName = name;
        }

        /**
         * Same substring rule as LockType.get: "tid bank" upper-cases to contain "TID" and returns
         * TID, while unmatched text falls back to ACCESS_PASSWORD.
         */
        public static LockBank get(String name){
            for (LockBank bank : LockBank.values()){
                if (name.toUpperCase().contains(bank.mName.toUpperCase())) {
                    return bank;
                }
            }
            return ACCESS_PASSWORD;
        }

        public String getName() {
            return mName;
        }
    }

    /**
     * Gen2 session, controlling when the tag becomes silent, 0-3
     */
    public enum Session {
        Session0,
        Session1,
        Session2,
        Session3;

        /**
         * Maps each session to the SDK session with the same number; a null argument throws
         * NullPointerException at the switch.
         */
        static SessionE toSilion(Session session) {
            switch (session) {
                case Session0:
                    return SessionE.Session0;
                case Session1:
                    return SessionE.Session1;
                case Session2:
                    return SessionE.Session2;
                case Session3:
                    return SessionE.Session3;
                default:
                    return SessionE.Session0;
            }
        }

        /**
         * Inverse of toSilion, with Session0 as the default branch.
         */
        static Session fromSilion(SessionE session) {
            switch (session) {
                case Session0:
                    return Session0;
                case Session1:
                    return Session1;
                case Session2:
                    return Session2;
                case Session3:
                    return Session3;
                default:
                    return Session0;
            }
        }
    }
}
