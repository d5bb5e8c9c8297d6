package com.elverel.odata;

import com.elverel.data.BlockBuilder;
import com.elverel.data.ProtobufResultSet;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.ProtobufMetadata;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.apache.olingo.client.api.domain.ClientEntity;
import org.apache.olingo.client.api.domain.ClientEntitySet;
import org.apache.olingo.client.api.domain.ClientEntitySetIterator;
import org.apache.olingo.client.api.domain.ClientProperty;

/**
 * Incorporates Olingo client library for retrieving the actual rows and blocks of data.
 */

public class ODataResultSet extends ProtobufResultSet {
  /**
   * Parent Protocol, helps with calling ODataProtocolImpl
   */
  protected ODataProtocolImpl protocol;

  /**
   * URL without additional query options (filter, sort, top, ...)
   */
  protected String feedRootURL;

  /**
   * Optional URL pointing to the subsequent chunk. Set when a page has been fully parsed.
   */
  protected Optional<URI> nextChunkURI;

  /**
   * Optional container for data to be parsed. Set on fetch, and empty on parse.
   */
  protected Optional<ODataProtocolImpl.ODataResults> currentPage;

  /**
   * True on the first fetch.
   */
  protected boolean firstFetch;

  /**
   * Metadata for this result.
   */
  protected ProtobufMetadata.MetadataMessage metadata;

  /**
   * Builder for each parsed block.
   */
  protected BlockBuilder blockBuilder;

  /**
   * Maximum number of rows per block.
   */
  protected int blockCapacity;

  /**
   * Starts with no next link and firstFetch set, so hasMoreData is true and at least one fetch
   * runs, even for an empty feed.
   */
  public ODataResultSet(ODataProtocolImpl protocol, String feedRootURL) {
    this.protocol = protocol;
    this.feedRootURL = feedRootURL;

    nextChunkURI = Optional.empty();
    firstFetch = true;

    this.metadata = ProtobufMetadata.MetadataMessage.getDefaultInstance();
    blockBuilder = new BlockBuilder();
    blockCapacity = getDefaultBlockCapacity();
    currentPage = Optional.empty();
  }

  void setBlockCapacity(int blockCapacity) {
    this.blockCapacity = blockCapacity;
  }

  @Override
  public DataStream.Block nextBlockImpl() throws Exception {
    if (!currentPage.isPresent()) {
      // A page is fetched only after the previous one is fully read. firstFetch is passed so only
      // the first request needs to produce metadata.
      currentPage = Optional.ofNullable(protocol.fetch(generateNextURI(), firstFetch));
      if (firstFetch) {
        // Metadata comes only from the first page; later pages reuse it.
        metadata = currentPage.get().metadata;
        firstFetch = false;
      }
    }
    // One page can fill several blocks. The page's iterator keeps its position between calls.
    return parseBlock(currentPage.get().iterator.get());
  }

  /**
    * Collect data into a block until: there is no more data, block capacity is met, or block size
    * is too large. Organize the data and add it to a BlockBuilder.
    */
  private DataStream.Block parseBlock(ClientEntitySetIterator<ClientEntitySet, ClientEntity> iterator)
    throws Exception {
    int rowCount = 0;
    // 2097152 is 2 * 1024 * 1024. The size is checked before each row, so a block can pass the
    // limit by one row.
    while (iterator.hasNext() && rowCount < blockCapacity
      && blockBuilder.getEstimatedSize() < 2097152) {
      ClientEntity entity = iterator.next();
      List<ClientProperty> properties = entity.getProperties();

      ListIterator<ProtobufMetadata.ColumnMetadata> columns = metadata.getColumnMetadataList().listIterator();
      for(ClientProperty property : properties) {
        protocol.addDataToBlock(blockBuilder, property, "", columns);
      }
      // Closes the current row after the cells of every returned property.
      blockBuilder.next();
      rowCount++;
    }

    // A block that fills up mid-page keeps currentPage, so the next call resumes it. Only a
    // drained page is dropped and its next link read.
    if (!iterator.hasNext()) {
      currentPage = Optional.empty();
      // A null next link marks the last page, which turns hasMoreData false.
      nextChunkURI = Optional.ofNullable(iterator.getNext());
    }

    return blockBuilder.getBlock();
  }

  @Override
  public boolean hasMoreData() {
    // firstFetch counts as more data before anything is fetched.
    return (firstFetch || currentPage.isPresent() || nextChunkURI.isPresent());
  }

  @Override
  public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
    // Metadata is set on the first fetch
    return metadata;
  }

  /**
   * Generates the next URI to fetch using the base feed's URL and query parameters.
   */
  protected URI generateNextURI() throws URISyntaxException {
    return generateNextURIImpl(feedRootURL, nextChunkURI);
  }

  /**
   * Generates the next URI to fetch using the base feed's URL and query parameters.
   */
  public static URI generateNextURIImpl(String feedRootURL, Optional<URI> nextChunkURI)
    throws URISyntaxException {
    if (nextChunkURI.isPresent()) {
      return new URI(feedRootURL + "?" + nextChunkURI.get().getRawQuery());
    } else {
      return new URI(feedRootURL);
    }
  }

  @Override
  public void close() throws Exception {
    // Only a partly read page still holds an open iterator; drained pages were already dropped.
    if(currentPage.isPresent()) {
      currentPage.get().iterator.get().close();
    }
  }
}
