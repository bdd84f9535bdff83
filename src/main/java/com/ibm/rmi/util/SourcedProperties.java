package com.ibm.rmi.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A wrapper for Properties which adds the ability to specify
 * a source for a newly-set key/value pair.  The getProperty
 * method will return the value stored for a specified key, and
 * the getSource will return the source for that specified key.
 */
public class SourcedProperties extends Properties {

    /** String which indicates that the current property has been set using SPI parameter. */
    public static final String SPI_SETTER = "SPI setter method";
    /** String which indicates that the default value of the current 
     *  property was set because of an error. */
    public static final String DEFAULT_ERROR = "Default (following error)";
    /** String which indicates that the current property currently
     *  has no value set. */
    public static final String DEFAULT = "Default (no value specified)";
    /** String which indicates that the current property was
     *  set internally. */
    public static final String INTERNAL = "Set internally";
    /** String which indicates that the current property came from
     *  Java System properties. */
    public static final String SYSTEM = "System properties";
    /** String which indicates that the current property came from
     *  an Applet parameter. */
    public static final String APPLET_PARAM = "Applet parameter";
    /** String which indicates that the current property came from
     *  the args to ORB::init(). */
    public static final String INIT = "ORB.init";
    /** String which indicates that the current property came from
     *  command-line arguments. */
    public static final String ARGS = "Command line args";
    /** String which indicates that the current property came from
     *  an unknown source. */
    public static final String UNKNOWN = "[unknown]";

    /**
     * Source of each key, stored under the same key as the value. A key whose key or source failed
     * the length check in putAll gets no entry here, so getSource returns null for it even though
     * a value is stored.
     */
    private final Properties src;
    /**
     * Keys stored but not yet looked up. As a TreeSet, its keys must be mutually comparable, for
     * example all Strings.
     */
    private final Set unusedProps;

    // When put is called without specifying a source, this defines
    // the default source to mark for the new property.  Changed by
    // using setDefaultSource().
    private String currentSource = UNKNOWN;

    // getProperty (and get) set this instead of returning it.  Call using
    // getLatestSource().
    private String latestSource = null;

    /**
     * Constructor to create an empty SourcedProperties instance.
     */
    public SourcedProperties() {
        src = new Properties();
        unusedProps = new TreeSet();
    }

    /**
     * Constructor to create an initialized SourcedProperties instance,
     * with all values marked as coming from the specified source.
     * The unused properties set will hold all the values given.
     */
    public SourcedProperties(Properties defaults, String defaultSource) {
    	// this() must run first, because putAll below uses src and unusedProps.
    	this();
    	putAll(defaults, defaultSource);
    	unusedProps.addAll(defaults.keySet());
    }

    /**
     * Associates the value with the key for this property and records
     * the specified source for future reference.
     * Will not add property if its key or value exceeds the limts and null will be returned.
     *
     * @param key The key to add.
     * @param value The value to add.
     * @param source The source of the key.
     * @return Previous value, or null.
     */
    public Object setProperty(String key, String value, String source) {
    	// A null key, value or source fails these checks. The source is held to the value limit. A
    	// rejected call returns null, the same as a fresh insert with no previous value.
    	boolean keylenstatus = Validator.isValidPropertyKeyLength(key);
    	boolean valuelenstatus = Validator.isValidPropertyValueLength(value);
    	boolean sourcelenstatus = Validator.isValidPropertyValueLength(source);
    	if (keylenstatus && valuelenstatus && sourcelenstatus)
    		return put(key, value, source);
    	else
    		return null;
    }

    /**
     * Associates the value with the key for this property and records
     * the specified source for future reference.
     *
     * @param key The key to add.
     * @param value The value to add.
     * @param source The source of the key.
     * @return Previous value, or null.
     */
    public synchronized Object put(Object key, Object value, String source) {
	// Only a key not yet present is marked unused. Putting again a key that has already been read
	// leaves it marked as used.
	if (!containsKey(key)) {
	    // a new key is unused until it is looked up
	    unusedProps.add(key);
	}
	// No length checks are made here. The value is stored before its source is recorded.
	Object result = super.put(key, value);
	src.put(key, source);
	return result;
    }

    /**
     * See method with similar signature that takes three arguments.
     * The currentSource will be used as the source
     *
     * @param key The key to add.
     * @param value The value to add.
     * @return Previous value, or null.
     */
    public Object setProperty(String key, String value) {
	// currentSource still has to pass the length check in the three-argument form.
	return setProperty (key, value, currentSource);
    }

    /**
     * See method with similar signature that takes three arguments.
     * The currentSource will be used as the source
     *
     * @param key The key to add.
     * @param value The value to add.
     * @return Previous value, or null.
     */
    public Object put(Object key, Object value) {
	// currentSource is never null, because setDefaultSource maps null to UNKNOWN.
	return put (key, value, currentSource);
    }

    /**
     * Returns the value at the specified key.  Record the source of this
     * property for access with getLatestSource.
     * Will not perform operation if key length exceeds valid length and null will be returned.
     *
     * @param key The key in the property table.
     * @return The current value, or null if there is no value
     * corresponding to the specified key.
     */
    public synchronized String getProperty(String key) {
	// The key is marked used even if its length is invalid or it has no value.
	unusedProps.remove(key);
	if (Validator.isValidPropertyKeyLength(key)) {
	    // This is shared state, so getLatestSource reports the most recent lookup by any thread.
	    // An invalid key leaves the previous latestSource in place.
	    latestSource = src.getProperty(key);
	    return super.getProperty(key);
	}
	else
	    return null;
    }

    /**
     * See getProperty.
     *
     * @param key The key to get.
     * @return The corresponding value, or null if no value.
     */
    public synchronized Object get(Object key) {
	// Unlike getProperty, this makes no length check.
	unusedProps.remove(key);
	latestSource = (String) src.get(key);
	return super.get(key);
    }

    /**
     * @return A TreeSet containing all the properties that have not been used yet, or
     * an empty Set if all properties were used.
     */
    public synchronized Set getUnusedProperties() {
    	// A copy is returned, so callers can iterate it without holding this object's lock, and
    	// their changes do not affect tracking.
    	return new TreeSet(unusedProps);
    }

    /**
     * Record that this property was looked up without actually retrieving it.
     * This is useful for dynamic optimized pointer properties, which
     * have no values.
     * 
     * @param key the property that has been looked up. 
     */
    public synchronized void setDynamicProperty(String key) {
    	// No value or source is stored, only the used mark.
    	unusedProps.remove(key);
    }

    /**
     * Records the specified source as the default for any
     * key/value pair which is added using put(Object, Object)
     * or load(InputStream).
     *
     * @param source The source to record.  If null, UNKNOWN will
     * be used.  If an empty string, "" will be used.
     */
    public void setDefaultSource(String source) {
	// Mapping null to UNKNOWN keeps put(Object, Object) from passing a null source.
	if (source == null)
	    currentSource = UNKNOWN;
	else
	    currentSource = source;
    }

    /**
     * See method with same signature that takes two arguments.
     *
     * @param defaults Properties to add to this property list.
     */
    public void putAll(Map defaults) {
	putAll(defaults, currentSource);
    }

    /**
     * Adds all values from the given map to this instance.
     * Any values with the same keys will be overwritten.
     * Also records the given source as the default for the added
     * properties.
     *
     * @param defaults Map to add to this property list.
     */
    private synchronized void putAll (Map defaults, String source) {
	// Every incoming key is marked unused, including keys already present and already read. This
	// differs from put, which marks only new keys.
	unusedProps.addAll(defaults.keySet());
	super.putAll(defaults);

	Iterator keys = defaults.keySet().iterator();
	// The source check is the same for every key, so it is done once.
	boolean validsrclen = Validator.isValidPropertyValueLength(source);
	while (keys.hasNext()) {
	    // Keys must be Strings. By the time a ClassCastException is thrown here, the values have
	    // already been copied.
	    String key = (String) keys.next();
	    if (Validator.isValidPropertyKeyLength(key) && validsrclen)
	    src.setProperty(key, source);
	}
    }

    /**
     * Converts this object to a Properties object.
     * Changes to the Properties object will not be reflected
     * in this object.
     */
    public Properties toProperties() {
	// Only values are copied. Sources and unused tracking stay behind.
	Properties copy = new Properties();
	copy.putAll(this);
	return copy;
    }

    /**
     * Returns the source of the property for the specified key.
     *
     * @param key The key in the property table.
     * @return The source of the key, or null if there is no key.
     */
    public String getSource(String key) {
	// Unlike getProperty, this neither marks the key used nor changes latestSource.
	if (Validator.isValidPropertyKeyLength(key))
	    return src.getProperty(key);
	else 
		return null;		
    }

    /**
     * Returns the source of the last property read with getProperty()
     * or get().
     */
    public String getLatestSource() {
	return latestSource;
    }

    /**
     * Loads the contents of a property file from the specified
     * input stream.  Adds all properties from the input stream to
     * this object, marked with "File: " followed by the specified
     * input type as their source.
     *
     * @param is The input stream containing the property file.
     * @param inputType The type of input stream being loaded.
     * @throws IOException If an error occurs during reading from stream.
     */
    public void load(InputStream is, String inputType) throws IOException {
	Properties props = new Properties();
	// For example, inputType "orb.properties" gives the source "File: orb.properties".
	String defaultName = "File: " + inputType;
	// The stream is read into a separate table first, so a read failure adds nothing to this
	// object.
	props.load(is);
	putAll(props, defaultName);
    }

    /**
     * Loads the contents of a property file from the specified
     * input stream.  Adds all properties from the input stream to
     * this object.
     *
     * @param is The input stream containing the property file.
     * @throws IOException If an error occurs during reading from stream.
     */
    public void load(InputStream is) throws IOException {
	// With no default source set, the source becomes "File: [unknown]".
	load(is, currentSource);
    }
}
