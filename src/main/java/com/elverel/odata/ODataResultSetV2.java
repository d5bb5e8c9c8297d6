package com.elverel.odata;

import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;

/**
 * Retrieves the actual rows and blocks of data from an OData V2 feed.
 */
public class ODataResultSetV2 extends ODataResultSet {

  public ODataResultSetV2(ODataProtocolImpl protocol, String feedRootURL) {
    super(protocol, feedRootURL);
  }

  @Override
  public DataStream.Block nextBlockImpl() throws Exception {
    if (!currentPage.isPresent()) {
      // Same flow as the base class, but through fetchV2 and iteratorv2.
      currentPage = Optional.ofNullable(protocol.fetchV2(generateNextURI(), firstFetch));
      if (firstFetch) {
        metadata = currentPage.get().metadata;
        firstFetch = false;
      }
    }

    return parseBlock(currentPage.get().iteratorv2.get());
  }

  /**
   * Collect data into a block until: there is no more data, block capacity is met, or block size
   * is too large. Organize the data and add it to a BlockBuilder.
   */
  private DataStream.Block parseBlock(Iterator<ODataEntry> iterator) throws Exception {
    int rowCount = 0;
    while (iterator.hasNext() && rowCount < blockCapacity
            && blockBuilder.getEstimatedSize() < 2097152) {
      ODataEntry entity = iterator.next();
      Map<String, Object> propertiesMap = entity.getProperties();

      // Cells follow metadata column order, not the entry's property order, so every row gets one
      // cell per column. An absent property is looked up as a null value.
      for (ProtobufMetadata.ColumnMetadata column : metadata.getColumnMetadataList()) {
        String columnName = column.getRemoteName();
        if (column.getComplexType()) {
          // Complex columns are named by their nested property path joined with "_"
          String[] names = columnName.split("_");
          // "Address_City" splits into {"Address", "City"}: take Address, then City inside it.
          // A property name may hold a "_" itself, so tokens are joined until they name a
          // property: "Ship_To_City" takes Ship_To, then City inside it.
          String name = names[0];
          int i = 1;
          while (!propertiesMap.containsKey(name) && i < names.length) {
            name += "_" + names[i++];
          }
          Object value = propertiesMap.get(name);

          // Descends while the value is a nested map and stops at the first non-map value.
          while (value instanceof Map) {
            name = names[i++];
            while (!((Map) value).containsKey(name) && i < names.length) {
              name += "_" + names[i++];
            }
            value = ((Map) value).get(name);
          }
          protocol.addDataToBlockV2(blockBuilder, value, column.getRemoteType());
        } else {
          Object value = propertiesMap.get(columnName);
          protocol.addDataToBlockV2(blockBuilder, value, column.getRemoteType());
        }
      }
      blockBuilder.next();
      rowCount++;
    }

    if (!iterator.hasNext()) {
      if (currentPage.get().nextLinkV2.isPresent()) {
        nextChunkURI = Optional.of(new URI(currentPage.get().nextLinkV2.get()));
      } else {
        nextChunkURI = Optional.empty();
      }
      // Cleared only after nextLinkV2 is read from it, so this order must stay.
      currentPage = Optional.empty();
    }
    return blockBuilder.getBlock();
  }

  /**
   * Nothing to close for OData V2.
   */
  @Override
  public void close() throws Exception {
    // Nothing is released, even when a page is partly read.
  }
}
