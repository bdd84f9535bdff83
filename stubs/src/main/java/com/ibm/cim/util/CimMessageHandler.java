// Stand-in for the CIM configuration server's message handler (com.ibm.cim.util.CimMessageHandler):
// reads the plug-in's resource bundle <package>.<bundle> for the locale and fills the message in
// with java.text.MessageFormat. "<key>.explanation", "<key>.systemAction" and "<key>.userAction"
// are read when the bundle holds them. A missing bundle or key throws a CimException whose message
// names the key and its fill-ins.
package com.ibm.cim.util;

import com.ibm.cim.common.CimException;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CimMessageHandler {
    private String ivBundleName;
    private Locale ivLocale;

    public CimMessageHandler(String bundleName, String packageName, Locale nls) {
        ivBundleName = packageName + "." + bundleName;
        ivLocale = nls;
    }

    public CimMessage getCimMessage(String key, String[] fillIns) throws CimException {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(ivBundleName, ivLocale);
            return new CimMessage(key, MessageFormat.format(bundle.getString(key), (Object[])fillIns),
                optional(bundle, key + ".explanation"), optional(bundle, key + ".systemAction"),
                optional(bundle, key + ".userAction"));
        } catch (MissingResourceException ex) {
            throw new CimException(new CimMessage(key, "Message " + key + " " +
                (null == fillIns ? "" : Arrays.asList(fillIns).toString()) + " not found in " +
                ivBundleName, null, null, null));
        }
    }

    private static String optional(ResourceBundle bundle, String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : null;
    }
}
