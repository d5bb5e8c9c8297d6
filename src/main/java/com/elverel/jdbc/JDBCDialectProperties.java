/*
 * Collects dialect capabilities through independent setters and renders them on demand as a single
 * JSON object. Every property starts null, and toString walks them in a fixed order and writes
 * only those that are set: strings and the level go through add, and booleans through inline null
 * checks. Setters may be called in any order or repeatedly, the last value wins, and passing null
 * removes the property from the output again.
 */
package com.elverel.jdbc;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObjectBuilder;

/**
 * What a database's SQL dialect supports, as the driver reports it. toString() gives the JSON
 * form; a property never set is left out.
 */
public class JDBCDialectProperties {

    /**
     * Serialized through name(), so renaming a constant changes the "sql92-level" string that is
     * written, while the order of the constants does not matter here.
     */
    public enum SQL92_LEVEL {
        SQL_MINIMUM,
        SQL92_ENTRY,
        SQL92_INTERMEDIATE,
        SQL92_FULL
    }

    /**
     * A null config map yields the default factory, which is created once and shared by every
     * toString call.
     */
    private static final JsonBuilderFactory factory = Json.createBuilderFactory(null);

    private SQL92_LEVEL sql92Level;
    private String identifierQuoteString;
    private String numericFunctions;
    private String stringFunctions;
    private String timedateFunctions;
    private String systemFunctions;
    private String schemaTerm;
    private String catalogTerm;
    /**
     * The Boolean fields are boxed so that an unset capability (null) stays distinct from false
     * and can be left out of the JSON.
     */
    private Boolean supportOuterJoins;
    private String catalogSeparator;
    private Boolean supportsMixedCaseIdentifiers;
    private Boolean supportsMixedCaseQuotedIdentifiers;

    public void setSQL92Level(SQL92_LEVEL sql92Level) {
        this.sql92Level = sql92Level;
    }

    public void setIdentifierQuoteString(String identifierQuoteString) {
        this.identifierQuoteString = identifierQuoteString;
    }

    public void setNumericFunctions(String numericFunctions) {
        this.numericFunctions = numericFunctions;
    }

    public void setStringFunctions(String stringFunctions) {
        this.stringFunctions = stringFunctions;
    }

    public void setTimedateFunctions(String timedateFunctions) {
        this.timedateFunctions = timedateFunctions;
    }

    public void setSystemFunctions(String systemFunctions) {
        this.systemFunctions = systemFunctions;
    }

    public void setSchemaTerm(String schemaTerm) {
        this.schemaTerm = schemaTerm;
    }

    public void setCatalogTerm(String catalogTerm) {
        this.catalogTerm = catalogTerm;
    }

    public void setSupportOuterJoins(Boolean supportOuterJoins) {
        this.supportOuterJoins = supportOuterJoins;
    }

    public void setCatalogSeparator(String catalogSeparator) {
        this.catalogSeparator = catalogSeparator;
    }

    public void setSupportsMixedCaseIdentifiers(Boolean supportsMixedCaseIdentifiers) {
        this.supportsMixedCaseIdentifiers = supportsMixedCaseIdentifiers;
    }

    public void setSupportsMixedCaseQuotedIdentifiers(Boolean supportsMixedCaseQuotedIdentifiers) {
        this.supportsMixedCaseQuotedIdentifiers = supportsMixedCaseQuotedIdentifiers;
    }

    @Override
    public String toString() {
        JsonObjectBuilder builder = factory.createObjectBuilder();
        // The enum goes out by constant name, so SQL92_ENTRY becomes "sql92-level":"SQL92_ENTRY",
        // and a null level is passed through so add skips it.
        add(builder, "sql92-level", sql92Level == null ? null : sql92Level.name());
        add(builder, "identifier-quote-string", identifierQuoteString);
        add(builder, "numeric-functions", numericFunctions);
        add(builder, "string-functions", stringFunctions);
        add(builder, "timedate-functions", timedateFunctions);
        add(builder, "system-functions", systemFunctions);
        add(builder, "schema-term", schemaTerm);
        add(builder, "catalog-term", catalogTerm);
        // Booleans bypass the String-only add helper and need their own null check, and false is
        // still written as JSON false.
        if (supportOuterJoins != null) {
            builder.add("support-outer-joins", supportOuterJoins);
        }
        add(builder, "catalog-separator", catalogSeparator);
        if (supportsMixedCaseIdentifiers != null) {
            builder.add("supports-mixed-case-identifiers", supportsMixedCaseIdentifiers);
        }
        if (supportsMixedCaseQuotedIdentifiers != null) {
            builder.add("supports-mixed-case-quoted-identifiers", supportsMixedCaseQuotedIdentifiers);
        }
        return builder.build().toString();
    }

    /**
     * Skips null so the key is absent rather than null, since JsonObjectBuilder.add rejects null
     * values.
     */
    private static void add(JsonObjectBuilder builder, String name, String value) {
        if (value != null) {
            builder.add(name, value);
        }
    }
}
