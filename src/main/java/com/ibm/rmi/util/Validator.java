package com.ibm.rmi.util;

import com.ibm.CORBA.ras.ORBRas;

/**
 * Validator class to validate various inputs.
 */
public class Validator {

	// Maximum length of a property key
	private static final int PROPERTY_KEY_LENGTH = 1024;

	// Maximum length of a property value
	private static final int PROPERTY_VALUE_LENGTH = 1024;

	// Maximum URL length
	private static final int URL_MAX_LENGTH = 2048;

	/**
	 * Class name passed to every trace call.
	 */
	private static final String CLASS;
	static {
		// validatorClass has no initializer, so the value stored by this block is not overwritten
		// later in static initialization.
		Class clazz = Validator.validatorClass;
		if (clazz == null) {
			clazz = loadClass("com.ibm.rmi.util.Validator");
			validatorClass = clazz;
		}
		CLASS = clazz.getName();
	}
	static Class validatorClass;

	/**
	 * Validate whether or not the key passed in is valid string length or not.
	 * 
	 * @param key
	 * @return valid status
	 */
	public static boolean isValidPropertyKeyLength(String key) {
		// Null fails. The limit is inclusive: 1024 characters pass, 1025 do not.
		if (key != null && key.length() <= PROPERTY_KEY_LENGTH) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(4096L, key + " -- Valid", CLASS,
						"isValidPropertyKeyLength");
			}
			return true;
		}
		// A null input is traced as length 0.
		int length = (key != null) ? key.length() : 0;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(2048L,
					"Invalid property key length -- " + length, CLASS,
					"isValidPropertyKeyLength");
		}
		return false;
	}

	/**
	 * Validate whether or not the value passed in is valid string length or
	 * not.
	 * 
	 * @param value
	 * @return valid status
	 */
	public static boolean isValidPropertyValueLength(String value) {
		if (value != null && value.length() <= PROPERTY_VALUE_LENGTH) {
			if (ORBRas.isTrcLogging) {
				ORBRas.orbTrcLogger.trace(4096L, value + " -- Valid", CLASS,
						"isValidPropertyValueLength");
			}
			return true;
		}
		int length = (value != null) ? value.length() : 0;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(2048L,
					"Invalid property value length -- " + length, CLASS,
					"isValidPropertyValueLength");
		}
		return false;
	}

	/**
	 * Validated whether given integer is a valid postive integer or not.
	 * 
	 * @param value
	 * @return valid status
	 */
	public static boolean isValidPostiveInteger(int value) {
		// Zero counts as valid.
		if (value >= 0) {
			return true;
		}
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4096L, "Invalid Integer value -- " + value,
					CLASS, "isValidPostiveInteger");
		}
		return false;
	}

	/**
	 * Validate whether or not the url passed in is valid string length or not.
	 * 
	 * @param url
	 * @return valid status
	 */
	public static boolean isValidURLLength(String url) {
		if (url != null && url.length() <= URL_MAX_LENGTH) {
			return true;
		}
		int length = (url != null) ? url.length() : 0;
		if (ORBRas.isTrcLogging) {
			ORBRas.orbTrcLogger.trace(4096L, "Invalid URL length value -- "
					+ length, CLASS, "isValidURLLength");
		}
		return false;
	}

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			// Wrapping in an unchecked error lets the static initializer call this without a try
			// block.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
