package com.elverel.data;

import com.elverel.data.generated.DataStream;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * Builds a block row by row: the add methods append one cell to the current row, next() ends
 * the row, and getBlock() hands over the rows so far and starts a new block.
 */
public class BlockBuilder {

    private DataStream.Block.Builder block = DataStream.Block.newBuilder();
    private DataStream.Row.Builder row = DataStream.Row.newBuilder();
    private long estimatedSize = 0;

    public void addNull() {
        add(DataStream.Cell.newBuilder().setNullValue(true));
    }

    public void addString(String value) {
        add(DataStream.Cell.newBuilder().setStringValue(value));
    }

    public void addLong(long value) {
        add(DataStream.Cell.newBuilder().setLongValue(value));
    }

    public void addDouble(double value) {
        add(DataStream.Cell.newBuilder().setDoubleValue(value));
    }

    public void addBoolean(boolean value) {
        add(DataStream.Cell.newBuilder().setBooleanValue(value));
    }

    /**
     * Stored as days since 1970-01-01 of the date's local calendar day.
     */
    public void addDate(Date value) {
        add(DataStream.Cell.newBuilder().setDateValue(value.toLocalDate().toEpochDay()));
    }

    /**
     * Stored as nanoseconds since midnight; Time.toLocalTime drops the milliseconds, so they are
     * added back from the time's value.
     */
    public void addTime(Time value) {
        long nanos = value.toLocalTime().toNanoOfDay()
                + Math.floorMod(value.getTime(), 1000L) * 1_000_000L;
        add(DataStream.Cell.newBuilder().setTimeValue(nanos));
    }

    /**
     * Stored as the wall-clock microseconds since 1970-01-01T00:00 of the timestamp's local date
     * and time.
     */
    public void addTimestamp(Timestamp value) {
        LocalDateTime local = value.toLocalDateTime();
        long micros = local.toEpochSecond(ZoneOffset.UTC) * 1_000_000L + local.getNano() / 1000;
        add(DataStream.Cell.newBuilder().setTimestampValue(micros));
    }

    /**
     * Ends the current row.
     */
    public void next() {
        DataStream.Row done = row.build();
        estimatedSize += done.getSerializedSize();
        block.addRows(done);
        row = DataStream.Row.newBuilder();
    }

    /**
     * Returns the finished rows and starts an empty block.
     */
    public DataStream.Block getBlock() {
        DataStream.Block done = block.build();
        block = DataStream.Block.newBuilder();
        estimatedSize = 0;
        return done;
    }

    /**
     * Bytes of the finished rows of the current block, serialized.
     */
    public long getEstimatedSize() {
        return estimatedSize;
    }

    private void add(DataStream.Cell.Builder cell) {
        row.addCells(cell);
    }
}
