package com.ibm.irr.bind;

import com.ibm.cim.bind.CimManagedObject;
import com.ibm.cim.bindscheduler.CimRequest;
import com.ibm.cim.util.CimExtendedTrace;
import com.ibm.cim.util.CimKeywordValue;

import java.util.Hashtable;

/**
 * The parameters of one bind request, or of the managed object it binds: the requested support,
 * the type of the object and the keyword values (the names createNewRequest writes), which the
 * controller reads and rewrites. A keyword that was not given reads as "".
 */
class RACFBindRequestParms
{
    private static String CLASS = "RACFBindRequestParms";

    private static CimExtendedTrace cvTrace = RACFResourceController.getExtendedTrace();

    /**
     * Each support with the keywords that name its object, in the order of the managed object's
     * keys. The position of the first six, counted from 1, is the object indicator that
     * RACFCommandOutput.deletedObjectDoesNotExist takes.
     */
    private static String[][] cvObjectKeys = {
        {"ASSURE_USER", "user"},
        {"ASSURE_GROUP", "group"},
        {"ASSURE_RESOURCE", "class", "resource"},
        {"ASSURE_DATASET", "dataset"},
        {"ASSURE_CONNECTION", "user", "group"},
        {"ASSURE_ACCESS", "class", "resource", "userOrGroup"},
        {"SPECIAL_OPERATION", "commandParameters"}};
    private static String[] cvAllKeys = {"user", "group", "class", "resource", "dataset",
        "userOrGroup", "profileNotExists", "commandParameters", "execMode"};
    private static String[] cvExecModes = {"ASSURE", "ASSURE_GENERIC", "ALTER", "ALTER_GENERIC",
        "DEFINE", "DEFINE(TENTATIVE)", "IGNORE"};
    private static String[] cvNotExistsValues = {"", "ACCEPT", "FAIL", "USE_GENERIC"};

    /** checkSyntax result: a keyword the support needs is missing. */
    static final int MISSING_KEYWORD = 331;
    /** checkSyntax result: a keyword holds a value that is not allowed (message IRRY036). */
    static final int INVALID_VALUE = 332;

    private String ivRequestedSupport = "";
    private String ivObjectType = "";
    private Hashtable ivValues = new Hashtable();
    private String ivKeywordInError;
    private String ivValueInError;

    public RACFBindRequestParms() {}

    /** The parameters of a managed object: its global name is both the support and the type. */
    public RACFBindRequestParms(CimManagedObject mo)
    {   ivRequestedSupport = ivObjectType = mo.getGlobalName();
        setValues(mo.getKeywordValues());
    }

    /** Replaces all parameters by those of the request. The type is that of its managed object. */
    public void actualizeRequestParms(CimRequest request)
    {   ivRequestedSupport = ivObjectType = request.getRequestedSupport();
        if (request.getManagedObject() instanceof CimManagedObject)
            ivObjectType = ((CimManagedObject)request.getManagedObject()).getGlobalName();
        ivValues.clear();
        setValues(request.getKeywordValues());
        if (CimExtendedTrace.cvTrcLvl)
            cvTrace.internalCall("Request parameters: "+toString(true), false, CLASS,
                                 "actualizeRequestParms()");
    }

    /**
     * Returns 0 when the request can be evaluated, MISSING_KEYWORD when a keyword that names its
     * object or the execution mode is missing, and INVALID_VALUE for an unknown support, execution
     * mode or profileNotExists value. keywordInError and valueInError then tell which.
     */
    public int checkSyntax()
    {   ivKeywordInError = null;
        ivValueInError = null;
        String[] keys = objectKeys(ivRequestedSupport);
        if (null == keys)
            return syntaxError(INVALID_VALUE, "requestedSupport", ivRequestedSupport);
        for (int i = 1; i < keys.length; i++)
            if (value(keys[i]).equals(""))
                return syntaxError(MISSING_KEYWORD, keys[i], "");
        if (execMode().equals(""))
            return syntaxError(MISSING_KEYWORD, "execMode", "");
        if (!isOneOf(execMode(), cvExecModes))
            return syntaxError(INVALID_VALUE, "execMode", execMode());
        if (!isOneOf(resourceNotExists(), cvNotExistsValues))
            return syntaxError(INVALID_VALUE, "profileNotExists", resourceNotExists());
        return 0;
    }
    public String keywordInError() { return ivKeywordInError; }
    public String valueInError() { return ivValueInError; }

    public String requestedSupport() { return ivRequestedSupport; }
    public String objectType() { return ivObjectType; }
    public String user() { return value("user"); }
    public String group() { return value("group"); }
    public String rclass() { return value("class"); }
    public String resource() { return value("resource"); }
    public String dataset() { return value("dataset"); }
    public String userOrGroup() { return value("userOrGroup"); }
    public String resourceNotExists() { return value("profileNotExists"); }
    public String commandParameters() { return value("commandParameters"); }
    public String execMode() { return value("execMode"); }

    public void overwriteExecMode(String execMode) { ivValues.put("execMode", execMode); }
    public void overwriteResource(String resource) { ivValues.put("resource", resource); }
    public void overwriteDataset(String dataset) { ivValues.put("dataset", dataset); }
    public void overwriteNotExists(String notExists) { ivValues.put("profileNotExists", notExists); }

    /** The indicator of deletedObjectDoesNotExist for an object type; 0 for any other type. */
    public int objectIndicator(String objectType)
    {   for (int i = 0; i < 6; i++)
            if (cvObjectKeys[i][0].equals(objectType))
                return i+1;
        return 0;
    }

    /**
     * A managed object related to these parameters: null gives this object under its current
     * (possibly rewritten) name; "USER" and "GROUP" the user and group of a connection; "USER1" and
     * "GROUP1" the user or group of an access entry; "DATASET" and "RESOURCE" the accessed profile.
     */
    public CimManagedObject newManagedObject(String type)
    {   String[] keys;
        String[] values;
        String globalName;
        if (null == type)
        {   globalName = ivObjectType;
            keys = objectKeys(ivObjectType);
            keys = (null == keys) ? new String[] {globalName} : keys;
            values = new String[keys.length];
            for (int i = 1; i < keys.length; i++)
                values[i] = value(keys[i]);
        }
        else if (type.equals("RESOURCE"))
        {   globalName = "ASSURE_RESOURCE";
            keys = objectKeys(globalName);
            values = new String[] {null, rclass(), resource()};
        }
        else
        {   globalName = type.startsWith("USER") ? "ASSURE_USER" :
                         type.startsWith("GROUP") ? "ASSURE_GROUP" : "ASSURE_DATASET";
            keys = objectKeys(globalName);
            String name = type.equals("USER") ? user() : type.equals("GROUP") ? group() :
                          type.equals("DATASET") ? resource() : userOrGroup();
            values = new String[] {null, name};
        }
        CimKeywordValue[] kv = new CimKeywordValue[keys.length-1];
        for (int i = 1; i < keys.length; i++)
            kv[i-1] = new CimKeywordValue(keys[i], values[i]);
        return new CimManagedObject(globalName, kv);
    }

    /**
     * The support with the keywords that name the object; with full, every keyword given, so that
     * a rewritten request compares unequal to its original.
     */
    public String toString(boolean full)
    {   String[] keys = objectKeys(ivRequestedSupport);
        if (full || null == keys)
            keys = cvAllKeys;
        StringBuffer text = new StringBuffer(ivRequestedSupport).append('(');
        String separator = "";
        for (int i = 0; i < keys.length; i++)
            if (ivValues.containsKey(keys[i]))
            {   text.append(separator).append(keys[i]).append('=').append(value(keys[i]));
                separator = ",";
            }
        return text.append(')').toString();
    }

    private void setValues(CimKeywordValue[] kv)
    {   for (int i = 0; null != kv && i < kv.length; i++)
            if (null != kv[i].getValue())
                ivValues.put(kv[i].getKeyword(), kv[i].getValue());
    }
    private String value(String keyword)
    {   String value = (String)ivValues.get(keyword);
        return (null == value) ? "" : value;
    }
    private int syntaxError(int rc, String keyword, String value)
    {   ivKeywordInError = keyword;
        ivValueInError = value;
        return rc;
    }
    private static String[] objectKeys(String support)
    {   for (int i = 0; i < cvObjectKeys.length; i++)
            if (cvObjectKeys[i][0].equals(support))
                return cvObjectKeys[i];
        return null;
    }
    private static boolean isOneOf(String value, String[] allowed)
    {   for (int i = 0; i < allowed.length; i++)
            if (allowed[i].equals(value))
                return true;
        return false;
    }
}
