/*
 * Comparison operators, each holding a fixed int code in rep.
 */
package com.norrilin;

public enum FilterOperator {
    EQUALS(0),
    NOTEQUALS(1),
    LESSTHAN(2),
    GREATERTHAN(3);
    int rep;
    FilterOperator(int rep)	{
        this.rep = rep;
    }
}
