package com.ibm.rmi.corba;

/**
 * Keeps TypeCodes by repository id, so a TypeCode built once for a value or interface type (for
 * example by ValueUtility) can be found again instead of being rebuilt.
 */
public interface TypeCodeFactory {

    /**
     * Records typeCode under repositoryID, replacing any earlier entry.
     */
    void setTypeCode(String repositoryID, TypeCodeImpl typeCode);

    /**
     * Returns the TypeCode recorded under repositoryID, or null when none was recorded.
     */
    TypeCodeImpl getTypeCode(String repositoryID);
}
