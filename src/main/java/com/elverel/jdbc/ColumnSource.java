package com.elverel.jdbc;

/**
 * One column of values, read in row order. Each getter takes the next value, and getNull takes a
 * null one; isNextNull looks at the next value without taking it.
 */
public interface ColumnSource {

    boolean isNextNull() throws Exception;

    void getNull() throws Exception;

    byte getByte() throws Exception;

    short getShort() throws Exception;

    int getInt() throws Exception;

    long getLong() throws Exception;

    float getFloat() throws Exception;

    double getDouble() throws Exception;

    String getString() throws Exception;
}
