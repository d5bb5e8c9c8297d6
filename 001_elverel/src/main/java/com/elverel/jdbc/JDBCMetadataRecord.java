package com.elverel.jdbc;

import com.google.protobuf.CodedOutputStream;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.oracle.Utility;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Describes one column or parameter taken from JDBC metadata and turns it into JSON (toJson) or
 * Protobuf (toProtobuf). Every field is a nullable wrapper, and a null field is left out of both
 * outputs.
 */
public class JDBCMetadataRecord {

    public static final String tagType = "class";
    public static final String tagRemoteName = "remote-name";
    public static final String tagRemoteAlias = "remote-alias";
    public static final String tagRemoteType = "remote-type";
    public static final String tagRemoteTypeName = "remote-type-name";
    public static final String tagLocalType = "local-type";
    public static final String tagOrdinal = "ordinal";
    public static final String tagCollation = "collation";
    public static final String tagPrecision = "precision";
    public static final String tagScale = "scale";
    public static final String tagParentName = "parent-name";
    public static final String tagNullable ="contains-null";
    public static final String tagLabel = "label";
    public static final String tagWireType= "wire-type";
    public static final String tagMetadata = "metadata";
    public static final String tagCharcterLength = "characterLength";
    public static final String tagDisplayCharcterLength = "displayCharacterLength";
    public static final String tagOctetLength = "octetLength";
    public static final String tagNumPrecRadix = "num-prec-radix";

    /**
     * A null config map gives a factory with default settings. The factory is shared by every
     * record.
     */
    private static final JsonBuilderFactory factory = Json.createBuilderFactory(null);

    private String remoteName;
    private String remoteAlias;
    private String collation;
    private Integer remoteType;
    private String remoteTypeName;
    private Integer precision;
    private Integer scale;
    private Integer ordinal;
    private Integer characterLength;
    private Integer displayCharacterLength;
    private Boolean nullable;
    private Integer numPrecRadix;

    /**
     * This methods would be used for the numeric datatypes.
     * @return Number of radix.
     */
    public Integer getNumPrecRadix() {
        return numPrecRadix;
    }

    /**
     * Sets the numeric precision radix.
     * @param numprecradix the numeric precision radix
     */
    public void setNumPrecRadix(Integer numprecradix) {
        this.numPrecRadix = numprecradix;
    }

    public Integer getdisplayCharacterLength() {
        return displayCharacterLength;
    }

    public void setdisplayCharacterLength(Integer displayCharacterLength) {
        this.displayCharacterLength = displayCharacterLength;
    }

    public Integer getcharacterLength() {
        return characterLength;
    }

    public void setcharacterLength(Integer characterLength) {
        this.characterLength = characterLength;
    }

    /**
     * The wire type comes from the JDBC type code alone. When it is null, toJson leaves out the
     * wire-type tag.
     */
    public JsonValueType getJsonWireType() {
        return JsonValueType.GetWireType(this.remoteType);
    }

    public String getRemoteName() {
        return this.remoteName;
    }

    public void setRemoteName(String remoteName) {
        this.remoteName = remoteName;
    }

    public String getRemoteAlias() {
        return this.remoteAlias;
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
        return this.ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public String getRemoteTypeName() {
        return this.remoteTypeName;
    }

    public void setRemoteTypeName(String remoteTypeName) {
        this.remoteTypeName = remoteTypeName;
    }

    public Integer getRemoteType() {
        return this.remoteType;
    }

    public void setRemoteType(Integer remoteType) {
        this.remoteType = remoteType;
    }

    public Integer getPrecision() {
        return this.precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return this.scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public Boolean getNullable() {
        return this.nullable;
    }

    public void setNullable(Boolean nullable) {
        this.nullable = nullable;
    }

    public JsonObject toJson() throws Exception {
        JsonObjectBuilder builder = factory.createObjectBuilder();

        if (this.remoteName != null) {
            builder.add(tagRemoteName, this.remoteName);
        }

        if (this.remoteType != null) {
            builder.add(tagRemoteType, this.remoteType.intValue());
        }

        if (this.remoteTypeName != null) {
            builder.add(tagRemoteTypeName, this.remoteTypeName);
        }

        if (this.remoteAlias != null) {
            // The alias is written under the "label" tag, not "remote-alias".
            builder.add(tagLabel, this.remoteAlias);
        }

        // A scale or precision of 0 is treated as unset and left out, so a reader cannot tell 0
        // from a missing value.
        if (this.scale != null && this.scale.intValue() != 0) {
            builder.add(tagScale, this.scale.intValue());
        }

        if (this.precision != null && this.precision.intValue() != 0) {
            builder.add(tagPrecision, this.precision.intValue());
        }

        if (this.nullable != null) {
            builder.add(tagNullable, this.nullable.booleanValue());
        }

        // Todo: handle children/table/parent name

        if (this.ordinal != null) {
            builder.add(JDBCMetadataRecord.tagOrdinal, this.ordinal.intValue());
        }

        JsonValueType jsonWireType = this.getJsonWireType();
        if (jsonWireType != null) {
            // The wire type is written as its enum ordinal, so reordering the JsonValueType
            // constants changes the output.
            builder.add(JDBCMetadataRecord.tagWireType, jsonWireType.ordinal());
        }
        if (this.characterLength != null) {
            builder.add(JDBCMetadataRecord.tagCharcterLength, this.characterLength.intValue());
        }
        if (this.displayCharacterLength != null) {
            builder.add(JDBCMetadataRecord.tagDisplayCharcterLength, this.displayCharacterLength.intValue());
        }
        if (this.numPrecRadix != null) {
            builder.add(JDBCMetadataRecord.tagNumPrecRadix, this.numPrecRadix.intValue());
        }

        JsonObject result = builder.build();
        return result;
    }

    /**
     * Maps a java.sql.Types code to the Protobuf remote type, and any type not listed becomes
     * RDT_NULL. Binary types share RDT_STR with narrow character types. FLOAT maps to RDT_R4,
     * while REAL and DOUBLE map to RDT_R8.
     */
    private ProtobufMetadata.RemoteDataType getEquivalentRemoteDataType(int jdbcType, String jdbcTypeName) {
        switch (jdbcType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return ProtobufMetadata.RemoteDataType.RDT_WSTR;

            case Types.BIT:  // Bit(1)
            case Types.BOOLEAN:
                return ProtobufMetadata.RemoteDataType.RDT_BOOL;

            case Types.TINYINT:
                return ProtobufMetadata.RemoteDataType.RDT_I1;

            case Types.BIGINT:
                return ProtobufMetadata.RemoteDataType.RDT_I8;

            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return ProtobufMetadata.RemoteDataType.RDT_STR;

            case Types.NUMERIC:
            case Types.DECIMAL:
                return ProtobufMetadata.RemoteDataType.RDT_NUMERIC;

            case Types.INTEGER:
                return ProtobufMetadata.RemoteDataType.RDT_I4;

            case Types.SMALLINT:
                return ProtobufMetadata.RemoteDataType.RDT_I2;

            case Types.FLOAT:
                return ProtobufMetadata.RemoteDataType.RDT_R4;

            case Types.REAL:
            case Types.DOUBLE:
                return ProtobufMetadata.RemoteDataType.RDT_R8;

            case Types.DATE:
                return ProtobufMetadata.RemoteDataType.RDT_DATE;

            case Types.TIME:
                return ProtobufMetadata.RemoteDataType.RDT_DBTIME;

            case Types.TIMESTAMP:
                return ProtobufMetadata.RemoteDataType.RDT_DBTIMESTAMP;

            case Types.STRUCT:
                // Of the STRUCT types, only those whose type name passes Utility.isSdoGeometry
                // become RDT_UDT.
                if (Utility.isSdoGeometry(jdbcTypeName)) {
                    return ProtobufMetadata.RemoteDataType.RDT_UDT;
                }
                // other structured types fall through to RDT_NULL

            default:
                return ProtobufMetadata.RemoteDataType.RDT_NULL;
        }
    }

    public ProtobufMetadata.ColumnMetadata toProtobuf() {
        ProtobufMetadata.ColumnMetadata.Builder builder = ProtobufMetadata.ColumnMetadata.newBuilder();

        if (this.remoteName != null) {
            builder.setRemoteName(this.remoteName);
        }

        if (this.remoteType != null) {
            builder.setRemoteType(getEquivalentRemoteDataType(this.remoteType.intValue(), this.remoteTypeName));
            // Only the variable-length character types set the varChar flag. CHAR and NCHAR map to
            // the same remote types but leave it unset.
            if (remoteType == Types.VARCHAR
                    || remoteType == Types.LONGVARCHAR
                    || remoteType == Types.NVARCHAR
                    || remoteType == Types.LONGNVARCHAR) {
                builder.setVarChar(true);
            }
        }

        if (this.remoteAlias != null) {
            builder.setRemoteAlias(this.remoteAlias);
        }

        // Zero means unset here too, matching toJson.
        if (this.scale != null && this.scale.intValue() != 0) {
            builder.setScale(this.scale.intValue());
        }

        if (this.precision != null && this.precision.intValue() != 0) {
            builder.setPrecision(this.precision.intValue());
        }

        if (this.nullable != null) {
            builder.setNullable(this.nullable);
        }

        // Only characterLength is sent. displayCharacterLength and collation have no Protobuf
        // field set here, and remoteTypeName is used only to pick the remote type.
        if(this.characterLength != null) {
           builder.setCharacterLength(this.characterLength);
        }

        if(this.numPrecRadix != null) {
            builder.setNumPrecisionRadix(this.numPrecRadix);
        }
        return builder.build();
    }

    /**
     * Columns appear in the message in list order.
     */
    public static ProtobufMetadata.MetadataMessage toProtobuf(List<JDBCMetadataRecord> metadata) {
        ProtobufMetadata.MetadataMessage.Builder builder = ProtobufMetadata.MetadataMessage.newBuilder();

        metadata.stream().forEach(mr -> {
            builder.addColumnMetadata(mr.toProtobuf());
        });

        return builder.build();
    }

    /**
     * Produces {"metadata":[...]} with one object per record, in list order.
     */
    public static String toString(List<JDBCMetadataRecord> metadata) throws Exception {
        JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();

        for (JDBCMetadataRecord m : metadata) {
            arrayBuilder.add(m.toJson());
        }

        JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
        objectBuilder.add(JDBCMetadataRecord.tagMetadata, arrayBuilder.build());

        JsonObject result = objectBuilder.build();
        return result.toString();
    }

    /**
     * A null ResultSetMetaData gives an empty list. Columns are read from index 1, and each index
     * is stored as the ordinal.
     */
    public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(final ResultSetMetaData metadata) throws SQLException {
        ArrayList<JDBCMetadataRecord> jdbcMetadata = new ArrayList<>();
        if (metadata != null) {
            for (int i = 1; i <= metadata.getColumnCount(); i++) {
                jdbcMetadata.add(makeJDBCMetadataRecord(metadata, i));
            }
        }
        return jdbcMetadata;
    }

    private static JDBCMetadataRecord makeJDBCMetadataRecord(final ResultSetMetaData metadata, int columnIndex) throws SQLException {
        JDBCMetadataRecord m = new JDBCMetadataRecord();
        m.setOrdinal(columnIndex);
        m.setRemoteName(metadata.getColumnName(columnIndex));
        m.setRemoteTypeName(metadata.getColumnTypeName(columnIndex));
        m.setRemoteAlias(metadata.getColumnLabel(columnIndex));
        m.setRemoteType(metadata.getColumnType(columnIndex));
        m.setScale(metadata.getScale(columnIndex));
        m.setPrecision(metadata.getPrecision(columnIndex));
        // Only columnNoNulls gives false; columnNullableUnknown counts as nullable.
        m.setNullable(metadata.isNullable(columnIndex) != ResultSetMetaData.columnNoNulls);
        m.setdisplayCharacterLength(metadata.getColumnDisplaySize(columnIndex));
        // characterLength is taken from getPrecision, so it always equals precision. A column of
        // precision 50 gets 50 in both fields.
        m.setcharacterLength(metadata.getPrecision(columnIndex));
        return m;
    }

    /**
     * Generate the serialized buffer of the Protobuf object
     * @param metadata for the resultSetData
     * @return serialized protobuf object
     */
    public static ByteBuffer serializeMetadataByteBuffer(ProtobufMetadata.MetadataMessage metadata)  throws IOException {
        // A direct buffer sized exactly to the serialized message, so the write fills it
        // completely.
        ByteBuffer buffer = ByteBuffer.allocateDirect(metadata.getSerializedSize());
        CodedOutputStream output = CodedOutputStream.newInstance(buffer);
        metadata.writeTo(output);
        return buffer;
    }
}
