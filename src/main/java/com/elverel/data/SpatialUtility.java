package com.elverel.data;

/**
 * Recognises spatial and hierarchyid columns from the type name a driver reports.
 */
public class SpatialUtility {

    /**
     * Spatial type names, compared without case and without a schema prefix such as "MDSYS.".
     */
    private static final String[] SPATIAL_TYPE_NAMES = { "geometry", "geography", "sdo_geometry" };

    public static boolean isSpatialType(String typeName) {
        if (typeName == null) {
            return false;
        }
        String name = typeName.substring(typeName.lastIndexOf('.') + 1);
        for (String spatial : SPATIAL_TYPE_NAMES) {
            if (spatial.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isMsHierarchyId(String typeName) {
        return "hierarchyid".equalsIgnoreCase(typeName);
    }
}
