package com.elverel.data;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

/**
 * A result read block by block: call nextBlockImpl while hasMoreData is true, then close.
 */
public abstract class ProtobufResultSet {

    /**
     * Rows per block unless a result is given another capacity.
     */
    private static final int DEFAULT_BLOCK_CAPACITY = 1024;

    public static int getDefaultBlockCapacity() {
        return DEFAULT_BLOCK_CAPACITY;
    }

    public abstract DataStream.Block nextBlockImpl() throws Exception;

    public abstract boolean hasMoreData() throws Exception;

    public abstract ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception;

    public void close() throws Exception {
    }
}
