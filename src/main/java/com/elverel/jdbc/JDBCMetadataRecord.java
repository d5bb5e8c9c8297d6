/*
 * Holds the JDBC description of one column or parameter and turns it into two output forms: a JSON
 * object keyed by the tag constants below, and a protobuf ColumnMetadata whose remote type is
 * derived from the java.sql.Types code and the type name. The static factories read
 * ResultSetMetaData column by column, using 1-based indexes, into a list of records. The
 * list-level toProtobuf and toString then wrap the per-record output into a MetadataMessage, or
 * into a JSON object holding a "metadata" array. Fields are nullable boxes, and a null field is
 * left out of both outputs; serializeMetadataByteBuffer writes a finished MetadataMessage into a
 * direct buffer.
 */
package com.elverel.jdbc;

import com.google.protobuf.CodedOutputStream;
import com.elverel.data.SpatialUtility;
import com.elverel.data.generated.ProtobufMetadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Work with JDBC Metadata in terms of what is necessary to provide to the Tableau Data Engine.
 */
public class JDBCMetadataRecord {
  /*
   * Field names used in the JSON form of the metadata.
   */
  final static public String tagType = "class";
  /**
   * Keys used in the JSON form; toJson writes the alias under tagLabel, not under tagRemoteAlias.
   */
  final static public String tagRemoteName = "remote-name";
  final static public String tagRemoteAlias = "remote-alias";
  final static public String tagRemoteType = "remote-type";
  final static public String tagRemoteTypeName = "remote-type-name";
  final static public String tagLocalType = "local-type";
  final static public String tagOrdinal = "ordinal";
  final static public String tagCollation = "collation";
  final static public String tagPrecision = "precision";
  final static public String tagScale = "scale";
  final static public String tagParentName = "parent-name";
  final static public String tagNullable = "contains-null";
  final static public String tagLabel = "label";
  final static public String tagWireType = "wire-type";
  final static public String tagMetadata = "metadata";
  final static public String tagCharacterLength = "characterLength";
  final static public String tagDisplayCharacterLength = "displayCharacterLength";
  final static public String tagOctetLength = "octetLength";
  final static public String tagNumPrecRadix = "num-prec-radix";

  /**
   * One builder factory, created with no configuration, is shared by toJson and the static
   * toString.
   */
  private final static JsonBuilderFactory factory = Json.createBuilderFactory(null);

  private String remoteName;
  private String remoteAlias;
  private String collation;
  /**
   * Holds a java.sql.Types code or a driver-specific code, and drives both the JSON wire type and
   * the protobuf remote type.
   */
  private Integer remoteType;
  private String remoteTypeName;
  private Integer precision;
  private Integer scale;
  /**
   * The 1-based column index when the record is built from ResultSetMetaData here.
   */
  private Integer ordinal;
  private Integer characterLength;
  private Integer displayCharacterLength;
  /**
   * Boxed so that null means "not set"; both toJson and toProtobuf skip null fields rather than
   * writing defaults.
   */
  private Boolean nullable;
  private Integer numPrecRadix;

  public Integer getNumPrecRadix() {
    return this.numPrecRadix;
  }

  public void setNumPrecRadix(Integer numPrecRadix) {
    this.numPrecRadix = numPrecRadix;
  }

  public Integer getdisplayCharacterLength() {
    return this.displayCharacterLength;
  }

  public void setdisplayCharacterLength(Integer displayCharacterLength) {
    this.displayCharacterLength = displayCharacterLength;
  }

  public Integer getcharacterLength() {
    return this.characterLength;
  }

  public void setcharacterLength(Integer characterLength) {
    this.characterLength = characterLength;
  }

  /**
   * Looked up from remoteType on each call; toJson writes the enum's ordinal, so reordering the
   * JsonValueType constants changes the numbers emitted.
   */
  public JsonValueType getJsonWireType() {
    return JsonValueType.GetWireType(remoteType);
  }

  public String getRemoteName() {
    return remoteName;
  }

  public void setRemoteName(String remoteName) {
    this.remoteName = remoteName;
  }

  public String getRemoteAlias() {
    return remoteAlias;
  }

  public void setRemoteAlias(String remoteAlias) {
    this.remoteAlias = remoteAlias;
  }

  public String getCollation() {
    return this.collation;
  }

  public void setCollation(String collation) {
    this.collation = collation;
  }

  public Integer getOrdinal() {
    return ordinal;
  }

  public void setOrdinal(Integer ordinal) {
    this.ordinal = ordinal;
  }

  public String getRemoteTypeName() {
    return remoteTypeName;
  }

  public void setRemoteTypeName(String remoteTypeName) {
    this.remoteTypeName = remoteTypeName;
  }

  public Integer getRemoteType() {
    return remoteType;
  }

  public void setRemoteType(Integer remoteType) {
    this.remoteType = remoteType;
  }

  public Integer getPrecision() {
    return precision;
  }

  public void setPrecision(Integer precision) {
    this.precision = precision;
  }

  public Integer getScale() {
    return scale;
  }

  public void setScale(Integer scale) {
    this.scale = scale;
  }

  public Boolean getNullable() {
    return nullable;
  }

  public void setNullable(Boolean nullable) {
    this.nullable = nullable;
  }

  /**
   * Only fields that are set are written, and scale and precision are also dropped when 0, so a
   * record with precision 0 and scale 0 yields neither key.
   */
  public JsonObject toJson() throws Exception {
    JsonObjectBuilder builder = factory.createObjectBuilder();

    if (remoteName != null) {
      builder.add(tagRemoteName, remoteName);
    }

    if (remoteType != null) {
      builder.add(tagRemoteType, remoteType);
    }

    if (remoteTypeName != null) {
      builder.add(tagRemoteTypeName, remoteTypeName);
    }

    if (remoteAlias != null) {
      builder.add(tagLabel, remoteAlias);
    }

    if (scale != null && scale != 0) {
      builder.add(tagScale, scale);
    }

    if (precision != null && precision != 0) {
      builder.add(tagPrecision, precision);
    }

    if (nullable != null) {
      builder.add(tagNullable, nullable);
    }

    if (ordinal != null) {
      builder.add(tagOrdinal, ordinal);
    }

    // The wire-type key appears only when GetWireType returns a value for the current remoteType.
    JsonValueType jsonWireType = getJsonWireType();
    if (jsonWireType != null) {
      builder.add(tagWireType, jsonWireType.ordinal());
    }

    if (characterLength != null) {
      builder.add(tagCharacterLength, characterLength);
    }

    if (displayCharacterLength != null) {
      builder.add(tagDisplayCharacterLength, displayCharacterLength);
    }

    if (numPrecRadix != null) {
      builder.add(tagNumPrecRadix, numPrecRadix);
    }

    return builder.build();
  }

  /**
   * Maps a JDBC type code to a protobuf remote type, using the type name for codes that cover
   * several kinds. Any path that reaches a break leaves the switch and returns RDT_NULL at the
   * end, for example OTHER whose name is neither spatial, "uuid" nor "json".
   */
  private ProtobufMetadata.RemoteDataType getEquivalentRemoteDataType(int jdbcType, String jdbcTypeName, boolean bindTimestampTZToDateTime) {
    switch (jdbcType) {
      case -158: // SQL Server geography
      case -157: // SQL Server geometry
        return ProtobufMetadata.RemoteDataType.RDT_UDT;
      case -102: // Oracle timestamp with local time zone
      case -101: // Oracle timestamp with time zone
        return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;
      case java.sql.Types.BIT: // Size 1Byte, bit
        // Precision picks between string and flag: BIT with precision 8 gives RDT_STR, and
        // precision 1 gives RDT_BOOL.
        if (precision > 1) {
          return ProtobufMetadata.RemoteDataType.RDT_STR;
        }
        return ProtobufMetadata.RemoteDataType.RDT_BOOL;
      case java.sql.Types.BOOLEAN: // Size 1Byte, same as bit?
        return ProtobufMetadata.RemoteDataType.RDT_BOOL;
      case java.sql.Types.TINYINT: // Size 8bit
        return ProtobufMetadata.RemoteDataType.RDT_I1;
      case java.sql.Types.SMALLINT: // Size 16bit
        return ProtobufMetadata.RemoteDataType.RDT_I2;
      case java.sql.Types.INTEGER: // Size 32bit
        return ProtobufMetadata.RemoteDataType.RDT_I4;
      case java.sql.Types.BIGINT: // Size 64bit
        return ProtobufMetadata.RemoteDataType.RDT_I8;
      case java.sql.Types.REAL:
        return ProtobufMetadata.RemoteDataType.RDT_R4;
      case java.sql.Types.FLOAT:
      case java.sql.Types.DOUBLE: // Size 8Byte
        return ProtobufMetadata.RemoteDataType.RDT_R8;
      case java.sql.Types.NUMERIC: // Size Degined by user, has prec and scale
      case java.sql.Types.DECIMAL: // Size variable, Same as numeric?
        return ProtobufMetadata.RemoteDataType.RDT_NUMERIC;
      case java.sql.Types.CHAR: // Fixed length always fixed heigth
        // The fixed-length, variable-length and binary codes become RDT_UDT only when
        // SpatialUtility.isMsHierarchyId accepts the type name; otherwise they map to RDT_STR.
        if ( SpatialUtility.isMsHierarchyId(jdbcTypeName) ) {
                return ProtobufMetadata.RemoteDataType.RDT_UDT;
        } else {
                return ProtobufMetadata.RemoteDataType.RDT_STR;
        }
      case java.sql.Types.VARCHAR: // variable size up to size
      case java.sql.Types.LONGVARCHAR: // variable size unlimited size, exception may apply
      case java.sql.Types.BINARY:
      case java.sql.Types.VARBINARY:
      case java.sql.Types.LONGVARBINARY:
        if ( SpatialUtility.isMsHierarchyId(jdbcTypeName) ) {
                return ProtobufMetadata.RemoteDataType.RDT_UDT;
        } else {
                return ProtobufMetadata.RemoteDataType.RDT_STR;
        }
      case java.sql.Types.NCHAR: // Fixed length always fixed heigth
      case java.sql.Types.NVARCHAR: // Variable size up to size
      case java.sql.Types.LONGNVARCHAR: // Variable size unlimited size, exception may apply
	return ProtobufMetadata.RemoteDataType.RDT_WSTR;
      // Driver-specific types are told apart by name. A spatial name gives RDT_UDT, exactly "uuid"
      // gives RDT_GUID and exactly "json" gives RDT_STR; the equals checks are case-sensitive.
      case java.sql.Types.OTHER:
      case java.sql.Types.STRUCT:
        if (SpatialUtility.isSpatialType(jdbcTypeName)) {
          return ProtobufMetadata.RemoteDataType.RDT_UDT;
        } else if (jdbcTypeName.equals("uuid")) {
          return ProtobufMetadata.RemoteDataType.RDT_GUID;
        } else if (jdbcTypeName.equals("json")) {
          return ProtobufMetadata.RemoteDataType.RDT_STR;
        }
        break;
      case java.sql.Types.DATE: // Size 16bit
        return ProtobufMetadata.RemoteDataType.RDT_DATE;
      case java.sql.Types.TIME: // size 32bit
        return ProtobufMetadata.RemoteDataType.RDT_DBTIME;
      // When bindTimestampTZToDateTime is false, the break leaves the outer switch, so the
      // time-zone codes return RDT_NULL and never reach the name matching in default.
      case java.sql.Types.TIME_WITH_TIMEZONE:
        if (bindTimestampTZToDateTime) {
          return ProtobufMetadata.RemoteDataType.RDT_DBTIME;
        } else {
          break;
        }
      case java.sql.Types.TIMESTAMP: // size 64bit
        return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;
      case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
        if (bindTimestampTZToDateTime) {
          return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;
        } else {
          break;
        }
      case java.sql.Types.BLOB: // Size unlimited
      case java.sql.Types.CLOB: // Assuming unicode/utf 8, size unlimited
      case java.sql.Types.NCLOB: // Assuming unicode/ut8 size unlimited
        return ProtobufMetadata.RemoteDataType.RDT_LOB;
      // These codes share the default branch, so they, like unknown codes, are mapped only by
      // their type name.
      case java.sql.Types.SQLXML:
      case java.sql.Types.NULL:
      case java.sql.Types.REF:
      case java.sql.Types.DATALINK:
      case java.sql.Types.JAVA_OBJECT:
      case java.sql.Types.ARRAY:

      default:
        /**
         * Recognize time zone aware types from their type name, for example:
         *
         * jdbcTypeName - TIMESTAMP WITH TIME ZONE
         * jdbcTypeName - TIMESTAMP(6) WITH TIME ZONE
         * jdbcTypeName - TIME(5) WITH TIME ZONE
         */
        switch (jdbcTypeName) {
          // Exact names are tried first; names carrying a precision in parentheses are handled by
          // the patterns below.
          case "TIMESTAMP WITH TIME ZONE":
            return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;
          case "TIME WITH TIME ZONE":
            return ProtobufMetadata.RemoteDataType.RDT_DBTIME;
          default:
        }
        
        // The pattern allows exactly one digit and must cover the whole, case-sensitive name.
        // "TIMESTAMP(6) WITH TIME ZONE" matches, while "TIMESTAMP(12) WITH TIME ZONE" does not and
        // ends as RDT_NULL.
        if (jdbcTypeName.matches("TIMESTAMP\\(\\d\\) WITH TIME ZONE")) {
          return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;
        }
        
        if (jdbcTypeName.matches("TIME\\(\\d\\) WITH TIME ZONE")) {
          return ProtobufMetadata.RemoteDataType.RDT_DBTIME;
        }
        
        break;
    }

    // Fallback for every code and name not mapped above.
    return ProtobufMetadata.RemoteDataType.RDT_NULL;
  }

  /**
   * Builds the protobuf form of this record. Unlike toJson, it does not write ordinal or
   * displayCharacterLength, so a column's place in a MetadataMessage comes from the list order
   * given to the static toProtobuf.
   */
  public ProtobufMetadata.ColumnMetadata toProtobuf(boolean bindTimestampTZToDateTime) {
    ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder();

    if (remoteName != null) {
      builder.setRemoteName(remoteName);
    }

    if (remoteType != null) {
      builder.setRemoteType(getEquivalentRemoteDataType(remoteType, remoteTypeName,
              bindTimestampTZToDateTime));

     /**
      * Mark the variable length character types.
      */
      if (remoteType == java.sql.Types.VARCHAR ||
              remoteType == java.sql.Types.LONGVARCHAR ||
              remoteType == java.sql.Types.NVARCHAR ||
              remoteType == java.sql.Types.LONGNVARCHAR) {
          // Only VARCHAR, LONGVARCHAR, NVARCHAR and LONGNVARCHAR set this flag; CHAR, NCHAR and
          // the binary codes are not marked, even when they map to RDT_STR.
          builder.setVarChar(true);
      }
    }

    if (remoteAlias != null) {
      builder.setRemoteAlias(remoteAlias);
    }

    // As in toJson, a zero scale or precision is left unset instead of being written.
    if (scale != null && scale != 0) {
      builder.setScale(scale);
    }

    if (precision != null && precision != 0) {
      builder.setPrecision(precision);
    }

    if (nullable != null) {
      builder.setNullable(nullable);
    }

    if (characterLength != null) {
      builder.setCharacterLength(characterLength);
    }

    if (numPrecRadix != null) {
      builder.setNumPrecisionRadix(numPrecRadix);
    }

    if (remoteTypeName != null) {
      builder.setRemoteTypeName(remoteTypeName);
    }
    return builder.build();
  }

  /**
   * Defaults bindTimestampTZToDateTime to false, so the time-zone type codes map to RDT_NULL.
   */
  public ProtobufMetadata.ColumnMetadata toProtobuf() {
    return toProtobuf(false);
  }

  public static ProtobufMetadata.MetadataMessage toProtobuf(List<JDBCMetadataRecord> metadata) {
    return toProtobuf(metadata, false);
  }

  /**
   * Every record is converted with the same flag, in list order; an empty list gives a message
   * with no columns.
   */
  public static ProtobufMetadata.MetadataMessage toProtobuf(List<JDBCMetadataRecord> metadata, boolean bindTimestampTZToDateTime) {
    ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();

    metadata.stream().
        forEach((mr) -> {
          builder.addColumnMetadata(mr.toProtobuf(bindTimestampTZToDateTime));
        });
    return builder.build();
  }

  /**
   * Produces {"metadata": [...]} from each record's toJson, in list order; an empty list yields an
   * empty array.
   */
  public static String toString(List<JDBCMetadataRecord> metadata) throws Exception {
    JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();

    for (JDBCMetadataRecord m : metadata) {
      arrayBuilder.add(m.toJson());
    }
    JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
    objectBuilder.add(tagMetadata, arrayBuilder.build());

    return objectBuilder.build().toString();
  }

  /**
   * Keeps the driver's nullability; see the two-argument overload.
   */
  public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData metadata) throws SQLException {
    return makeJDBCMetadataRecords(metadata, false);
  }

  /**
   * Extract metadata from a JDBC result set.
   * 
   * @param metadata
   *          a JDBC ResultSetMetaData
   * @return a list of corresponding JDBCMetadataRecords describing the column metadata.
   * @throws SQLException
   *           if reading the ResultSetMetaData fails.
   */
  public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(ResultSetMetaData metadata,
      boolean ignoreMetadataNullability) throws SQLException {
    ArrayList<JDBCMetadataRecord> jdbcMetadata = new ArrayList<JDBCMetadataRecord>();

    // A null metadata argument yields an empty list instead of an exception.
    if (metadata != null) {
     // ResultSetMetaData follows 1-based array style offsets.
      for (int i = 1; i <= metadata.getColumnCount(); i++) {
        jdbcMetadata.add(makeJDBCMetadataRecord(metadata, i, ignoreMetadataNullability ));
      }
    }
    return jdbcMetadata;
  }

  /**
   * Extract specific column metadata from a JDBC result set.
   * 
   * @param metadata
   *          a JDBC ResultSetMetaData
   * @param columnIndex index of the column from which to extra metadata pertaining to that column.
   * @return a JDBCMetadataRecord describing the column metadata
   * @throws SQLException
   *           if reading the ResultSetMetaData fails.
   */
  private static JDBCMetadataRecord makeJDBCMetadataRecord(ResultSetMetaData metadata,
      int columnIndex, boolean ignoreMetadataNullability) throws SQLException {
    JDBCMetadataRecord m = new JDBCMetadataRecord();
    m.setOrdinal(columnIndex);
    m.setRemoteName(metadata.getColumnName(columnIndex));
    m.setRemoteTypeName(metadata.getColumnTypeName(columnIndex));
    // The column label becomes the alias, which toJson writes under "label" and toProtobuf writes
    // as remoteAlias.
    m.setRemoteAlias(metadata.getColumnLabel(columnIndex));
    m.setRemoteType(metadata.getColumnType(columnIndex));
    m.setScale(metadata.getScale(columnIndex));
    m.setPrecision(metadata.getPrecision(columnIndex));
    // When requested, bypass the driver's nullability and consider every column nullable.
    if (ignoreMetadataNullability) {
        // Ignoring the driver's answer marks the column nullable regardless of what isNullable
        // would report.
        m.setNullable(true);
    } else {
        // isNullable returns 0 only for columnNoNulls, so columnNullableUnknown (2) also counts as
        // nullable here.
        m.setNullable(metadata.isNullable(columnIndex) != 0);
    }
    m.setdisplayCharacterLength(metadata.getColumnDisplaySize(columnIndex));
    // characterLength reuses getPrecision, so for records made here it always equals the precision
    // stored just above.
    m.setcharacterLength(metadata.getPrecision(columnIndex));

    return m;
  }

  /**
   * Allocates a buffer and serializes a
   * {@link ProtobufMetadata.MetadataMessage}
   * object to it
   *
   * @param metadata protobuf object to serialize
   * @return a newly allocated and populated buffer
   * @throws IOException if the serialization fails
   */
  public static ByteBuffer serializeMetadataByteBuffer(ProtobufMetadata.MetadataMessage metadata)
    throws IOException {
    // The direct buffer is sized exactly to the message's serialized size, so writeTo fills it
    // without needing more room.
    ByteBuffer buffer = ByteBuffer.allocateDirect(metadata.getSerializedSize());
    CodedOutputStream output = CodedOutputStream.newInstance(buffer);
    metadata.writeTo(output);
    return buffer;
  }
}
