package com.elverel.jdbc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * A column in the binary column format: one entry per row, each a flag byte (0 for a value, 1 for
 * null) followed, for a value, by the value in big-endian order: 1 byte for BYTE, 2 for SHORT, 4
 * for INT and FLOAT, 8 for LONG and DOUBLE, and for STRING a 4-byte length then that many bytes of
 * UTF-8. Which of these a column holds is the type of the parameter it is bound to (BinaryType).
 */
public class BinaryColumnBuffer implements ColumnSource {

    private static final byte NULL_FLAG = 1;

    private final ByteBuffer buffer;

    public BinaryColumnBuffer(ByteBuffer buffer) {
        this.buffer = buffer.duplicate().order(ByteOrder.BIG_ENDIAN);
    }

    @Override
    public boolean isNextNull() {
        return buffer.get(buffer.position()) == NULL_FLAG;
    }

    @Override
    public void getNull() {
        buffer.get();
    }

    @Override
    public byte getByte() {
        buffer.get();
        return buffer.get();
    }

    @Override
    public short getShort() {
        buffer.get();
        return buffer.getShort();
    }

    @Override
    public int getInt() {
        buffer.get();
        return buffer.getInt();
    }

    @Override
    public long getLong() {
        buffer.get();
        return buffer.getLong();
    }

    @Override
    public float getFloat() {
        buffer.get();
        return buffer.getFloat();
    }

    @Override
    public double getDouble() {
        buffer.get();
        return buffer.getDouble();
    }

    @Override
    public String getString() {
        buffer.get();
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
