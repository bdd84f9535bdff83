/*
 * Property manager for a fixed set of ORB property names, which it reads through the ORB once at
 * construction. It also traces property values, masking any name registered with
 * `addHiddenProperty`. Failures are reported through ffdc regardless of trace state, while other
 * messages are logged only when tracing is enabled. The inner `IntParser` turns a property string
 * into an int: it rounds down to a required multiple, limits the value to bounds or falls back to
 * a default, and traces each decision along with the property's source.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.DefaultPropertyManager;
import com.ibm.CORBA.ras.Trc;
import com.ibm.rmi.util.SourcedProperties;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class BuiltinPropertyManager extends DefaultPropertyManager {
    private static final String CLASS = BuiltinPropertyManager.class.getName();
    /**
     * Names handed to `orb.readProperties` through `getPropertyNames` at construction.
     */
    private static final String[] JavaIDLPropertyNames = {
            "com.ibm.CORBA.BootstrapHost",
            "com.ibm.CORBA.BootstrapPort",
            "com.ibm.CORBA.InitialReferencesURL",
            "com.ibm.CORBA.ListenerPort",
            "com.ibm.CORBA.LocalHost",
            "org.omg.CORBA.ORBInitialHost",
            "org.omg.CORBA.ORBInitialPort",
            "org.omg.CORBA.ORBInitialServices",
            "com.sun.CORBA.ORBServerPort",
            "com.sun.CORBA.ORBServerHost",
            "com.ibm.CORBA.TransportMode",
            "com.ibm.CORBA.AcceptTimeout",
            "com.ibm.CORBA.EnableServerKeepAlive",
            "com.ibm.CORBA.ConnectTimeout",
            "com.ibm.CORBA.Debug",
            "com.ibm.CORBA.Debug.Output",
            "com.ibm.CORBA.CommTrace",
            "com.ibm.CORBA.CommTraceSplit",
            "com.ibm.CORBA.HidePropertyValues",
            "com.ibm.CORBA.CodebaseURLEnabled",
            "com.ibm.CORBA.RasManager",
            "com.ibm.CORBA.ORBCharEncoding",
            "com.ibm.CORBA.ORBWCharDefault",
            "com.ibm.CORBA.BufferSize",
            "com.ibm.CORBA.SendingContextRunTimeSupported",
            "com.ibm.CORBA.FragmentSize",
            "com.ibm.CORBA.LargeDataBufferSize",
            "com.ibm.CORBA.requestRetriesCount",
            "com.ibm.CORBA.requestRetriesDelay",
            "com.ibm.CORBA.RequestTimeout",
            "com.ibm.CORBA.LocateRequestTimeout",
            "com.ibm.CORBA.FragmentTimeout",
            "com.ibm.CORBA.GIOPAddressingDisposition",
            "com.ibm.CORBA.enableClientCallbacks",
            "com.ibm.CORBA.enableLocateRequest",
            "com.ibm.CORBA.MaxBufferPoolSize",
            "com.ibm.CORBA.MaxGIOPMinor",
            "com.ibm.CORBA.MaxLargeDataBufferPoolSize",
            "com.ibm.CORBA.ConnectionMultiplicity",
            "com.ibm.CORBA.MaxOpenConnections",
            "com.ibm.CORBA.MinOpenConnections",
            "com.ibm.CORBA.NoLocalInterceptors",
            "com.ibm.CORBA.ShortExceptionDetails",
            "com.ibm.CORBA.ServerSocketQueueDepth",
            "com.ibm.CORBA.DynamicStubs",
            "com.ibm.CORBA.SendConnectionContexts",
            "com.ibm.CORBA.SINOClient",
            "com.ibm.CORBA.ThreadPool.MinimumSize",
            "com.ibm.CORBA.ThreadPool.MaximumSize",
            "com.ibm.CORBA.ThreadPool.InactivityTimeout",
            "com.ibm.CORBA.ThreadPool.IsGrowable",
            "com.ibm.CORBA.AllowUserInterrupt",
            "com.ibm.CORBA.UseAlternativeRepIDEncoding",
            "com.ibm.CORBA.UseHarmonyClassLibrary",
            "com.ibm.CORBA.UseSchemaIDR",
            "com.ibm.CORBA.SocketWriteTimeout",
            "com.ibm.CORBA.AlwaysUseOMG4796",
            "com.ibm.CORBA.DisableOMG3681",
            "com.ibm.CORBA.UseOMG4591",
            "com.ibm.CORBA.UseOMG5689",
            "com.ibm.CORBA.sendCodeSetContext",
            "org.omg.CORBA.ORBId",
            "org.omg.CORBA.ORBListenEndpoints",
            "org.omg.CORBA.ORBNoProprietaryActivation",
            "org.omg.CORBA.ORBServerId",
            "com.ibm.CORBA.ServerId"
    };

    /**
     * URL-valued subset passed as the applet URL names; its one entry also appears in the main
     * list.
     */
    private static final String[] JavaIDLURLPropertyNames = {
            "com.ibm.CORBA.InitialReferencesURL"
    };

    /**
     * `isOverridable` checks this set; it holds one name.
     */
    private static final Set OVERRIDABLE_PROPERTIES;
    static {
        String[] overrides = { "com.ibm.CORBA.EnableServerKeepAlive" };
        OVERRIDABLE_PROPERTIES = new HashSet(Arrays.asList(overrides));
    }

    /**
     * Reads the properties in a privileged block, passing this manager, the name list and the URL
     * name list. The returned `Properties` become the initial properties.
     */
    BuiltinPropertyManager(final ORB orb) {
        setInitialProperties((Properties) AccessController.doPrivileged(
                            new PrivilegedAction() {
                                public Object run() {
                                    return orb.readProperties(
                                        BuiltinPropertyManager.this,
                                        getPropertyNames(),
                                        getAppletURLPropertyNames() );
                                }
                            }));
    }

    /**
     * @see DefaultPropertyManager.getPropertyNames()
     */
    public String[] getPropertyNames() {
        return JavaIDLPropertyNames;
    }

    /**
     * @see DefaultPropertyManager.getAppletURLPropertyNames()
     */
    public String[] getAppletURLPropertyNames() {
        return JavaIDLURLPropertyNames;
    }

    /**
     * Returns the inherited `props` field itself.
     */
    Properties getProperties() {
        return this.props;
    }

    /**
     * Names whose values are masked in trace output; matched with `contains`, so duplicates have
     * no effect.
     */
    private List hiddenProperties = new ArrayList();

    
    /**
     * @see DefaultPropertyManager.isOverridable(String)
     */
    protected boolean isOverridable(String propertyName) {
        return OVERRIDABLE_PROPERTIES.contains(propertyName);
    }       
    
    final void addHiddenProperty(String propertyName) {
        hiddenProperties.add(propertyName);
    }

    final void traceProperty(String propertyName, String requestedValueOptional, String activeValue, String source, String location) {
        this.traceProperty(propertyName, requestedValueOptional, activeValue, source, location, null);
    }

    final void traceProperty(String propertyName, String activeValue, String source, String location) {
        this.traceProperty(propertyName, null, activeValue, source, location, null);
    }

    /**
     * This overload is for defaults: it has no requested value or source, and it adds the note
     * "default value".
     */
    final void traceProperty(String propertyName, String activeValue, String location) {
        this.traceProperty(propertyName, null, activeValue, null, location, "default value");
    }

    /**
     * Produces output only when tracing is enabled; use `tracePropertyError` for output that must
     * always appear.
     */
    final void traceProperty(String propertyName, String requestedValueOptional, String actualValue, String source, String location, String noteOptional) {
        if (Trc.enabled()) {
            this.doTraceProperty(propertyName, requestedValueOptional, actualValue, source, location, noteOptional, false);
        }
    }

    /**
     * Always reports, because the `true` flag sends the message to ffdc with an ERROR prefix.
     */
    final void tracePropertyError(String propertyName, String requestedValue, String actualValue, String source, String location, String noteOptional) {
        this.doTraceProperty(propertyName, requestedValue, actualValue, source, location, noteOptional, true);
    }

    /**
     * The last flag, despite its name, marks an error report. With no requested value, a hidden
     * property's active value becomes "******". With a requested value, the two are compared
     * before masking. For example, requested "abc" and active "abc" give "****** (values are
     * equal)".
     */
    private void doTraceProperty(String propertyName, String requestedValueOptional, String actualValue, String source, String location, String noteOptional, boolean trcEnabled) {
        assert (propertyName != null)
                && actualValue != null;
        if (this.hiddenProperties != null
                && this.hiddenProperties.contains(propertyName)) {
            if (requestedValueOptional == null) {
                actualValue = "******";
            } else {
                // This comparison has to happen before the requested value is masked just below,
                // or both would read as "******".
                if (actualValue.equals(requestedValueOptional)) {
                    actualValue = "****** (values are equal)";
                } else {
                    actualValue = "****** (values differ)";
                }
                requestedValueOptional = "******";
            }
        }
        if (trcEnabled || Trc.enabled()) {
            String optionalRequest = (requestedValueOptional == null) ? ""
                    : "Requested value='" + requestedValueOptional + "', ";
            String optionalActual = "Active value='" + actualValue + "'";
            String optionalNote = noteOptional == null ? "" : " (" + noteOptional + ")";
            String optionalInfo = (source == null) ? "" : ", Source: " + source;
            if (trcEnabled) {
                Trc.ffdc("ERROR: " + propertyName + ": " + optionalRequest + optionalActual + optionalNote + optionalInfo, "ORB", "Property");
            } else {
                if (Trc.enabled()) {
                    Trc.info(Trc.FINE, propertyName, ": ", optionalRequest + optionalActual + optionalNote + optionalInfo, "ORB", "Property");
                }
            }
        }
    }

    /**
     * Builds text such as "{a=1 - Source: s,\nb=2 - Source: t}" with one entry per property,
     * masking hidden values. An empty map gives "{}". The text is logged only when tracing is
     * enabled.
     */
    void traceProperties(SourcedProperties sp) {
        StringBuffer sb = new StringBuffer();
        Iterator i = sp.entrySet().iterator();
        sb.append("{");
        // The loop runs `size` times, and the separator is skipped after the last entry (index
        // `n`).
        int n = sp.size() - 1;
        for (int j = 0; j <= n; j++) {
            Map.Entry entry = (Map.Entry) i.next();
            String key = (String) entry.getKey();
            if (this.hiddenProperties != null && this.hiddenProperties.contains(key)) {
                sb.append(key + "=" + "************");
            } else {
                sb.append(key + "=" + entry.getValue());
            }
            sb.append(" - Source: " + sp.getSource(key));
            if (j < n) {
                sb.append(",\n");
            }
        }
        sb.append("}");
        
        if (Trc.enabled()) {
        Trc.info(Trc.FINE, sb.toString(), CLASS, "traceProperties:427");
        }
        
        String result = sb.toString();
    }

    /**
     * A source is recorded only for `SourcedProperties`; on plain `Properties` the value is set
     * and the source is dropped.
     */
    static void setSourcedProperty(Properties p, String name, String value, String source) {
        if (p instanceof SourcedProperties) {
            ((SourcedProperties) p).setProperty(name, value, source);
        } else {
            p.setProperty(name, value);
        }
    }

    /**
     * Works with <code>SourcedProperties</code> objects to return
     * the source of the most recently added property.
     */
    static String getLatestSource(Properties p) {
        // Plain `Properties` keep no source, so "[unknown]" is returned for them.
        if (p instanceof SourcedProperties) {
            SourcedProperties sp = (SourcedProperties) p;
            return sp.getLatestSource();
        }
        return "[unknown]";
    }

    /**
     * One parser per manager; it traces through the enclosing manager.
     */
    final IntParser intParser = new IntParser();

    class IntParser {
        private final BuiltinPropertyManager bpm = BuiltinPropertyManager.this;

        /**
         * True when `dividend` is an exact multiple of `divisor`. For example, (4, 12) rounds 12
         * to 12 and gives true, while (4, 10) rounds to 8 and gives false. A divisor of 0 throws
         * `ArithmeticException`.
         */
        public boolean divides(int divisor, int dividend) {
            return dividend == largestMultipleAtMost(dividend, divisor);
        }

        /**
         * Integer division truncates toward zero. So (10, 4) gives 8, but for negatives the result
         * rounds up: (-5, 4) gives -4.
         */
        public int largestMultipleAtMost(int upperLimit, int multiple) {
            int value = upperLimit / multiple;
            return multiple * value;
        }

        /**
         * Ceiling division for non-negative limits: (10, 4) gives 13/4=3, then 12, and (8, 4)
         * gives 8. `lowerLimit + multiple - 1` must fit in an int.
         */
        public int smallestMultipleAtLeast(int lowerLimit, int multiple) {
            int value = (lowerLimit + (multiple - 1)) / multiple;
            return multiple * value;
        }

        /**
         * Range is 0 to `Integer.MAX_VALUE` with no rounding. Out-of-range values are clamped
         * rather than replaced by the default, so "-5" becomes 0.
         */
        public int valueOf(SourcedProperties props, String propertyName, int defaultValue, String location) {
            int lower = 0;
            int upper = Integer.MAX_VALUE;
            int multiple = 1;
            return boundedMultipleValueOf(props, propertyName, lower, upper, defaultValue, multiple, location, false);
        }

        public int valueOf(SourcedProperties props,
                String propertyName,
                int defaultValue,
                String units,
                String msgLocation) {
            int lower = 0;
            int upper = Integer.MAX_VALUE;
            int multiple = 1;
            return boundedMultipleValueOf(props, propertyName, lower, upper, defaultValue, multiple, units, msgLocation, false);
        }

        /**
         * Same bounds as `valueOf`, but the value is rounded down to `multiple`; `useDefault`
         * picks default or clamp for out-of-range input.
         */
        public int multipleValueOf(SourcedProperties props, String propertyName, int defaultValue, int multiple, String location, boolean useDefault) {
            int lower = 0;
            int upper = Integer.MAX_VALUE;
            return boundedMultipleValueOf(props, propertyName, lower, upper, defaultValue, multiple, location, useDefault);
        }

        public int multipleValueOf(SourcedProperties props, String propertyName, int defaultValue, int multiple, String units, String location, boolean useDefault) {
            int lower = 0;
            int upper = Integer.MAX_VALUE;
            return boundedMultipleValueOf(props, propertyName, lower, upper, defaultValue, multiple, units, location, useDefault);
        }

        /**
         * Bounds are applied with no rounding (multiple 1).
         */
        public int boundedValueOf(SourcedProperties props, String propertyName, int lower, int upper, int defaultValue, String location, boolean useDefault) {
            int multiple = 1;
            return boundedMultipleValueOf(props, propertyName, lower, upper, defaultValue, multiple, location, useDefault);
        }

        public int boundedValueOf(SourcedProperties props, String propertyName, int lower, int upper, int defaultValue, String units, String location, boolean useDefault) {
            int multiple = 1;
            return boundedMultipleValueOf(props, propertyName, lower, upper, defaultValue, multiple, units, location, useDefault);
        }

        public int boundedMultipleValueOf(SourcedProperties props, String propertyName, int lower, int upper, int defaultValue, int multiple, String location, boolean useDefault) {
            return boundedMultipleValueOf(props, propertyName, lower, upper, defaultValue, multiple, "", location, useDefault);
        }

        /**
         * Bounds and default are first aligned to `multiple`. Example with lower 10, upper 100,
         * default 55 and multiple 8: the effective lower is 16, the effective upper 96 and the
         * effective default 48. Request "50" gives 48 with a rounding note. Request "5" rounds to
         * 0, which is below 16, so it gives 16, or 48 when `useDefault` is set. Request "x" gives
         * 48 and an error report.
         */
        public int boundedMultipleValueOf(SourcedProperties props, String propertyName, int lower, int upper, int defaultValue, int multiple, String units, String location, boolean useDefault) {
            boolean use_default = useDefault;
            int effectiveLower = this.smallestMultipleAtLeast(lower, multiple);
            int effectiveUpper = this.largestMultipleAtMost(upper, multiple);
            int effectiveDefault = this.largestMultipleAtMost(defaultValue, multiple);
            // The default is pulled into the effective range, the lower bound first and then the
            // upper bound.
            effectiveDefault = Math.max(effectiveLower, effectiveDefault);
            effectiveDefault = Math.min(effectiveUpper, effectiveDefault);
            String requestedValue = props.getProperty(propertyName);
            int actualValue;
            String info = props.getSource(propertyName);
            // A missing or empty value takes the effective default, traced with the "default
            // value" note.
            if (requestedValue == null || requestedValue.length() <= 0) {
                bpm.traceProperty(propertyName, Integer.toString(effectiveDefault), location);
                actualValue = effectiveDefault;
            } else {
                try {
                    int value = Integer.parseInt(requestedValue);
                    // Rounding happens before the bounds check, so the bounds compare the rounded
                    // value.
                    actualValue = this.largestMultipleAtMost(value, multiple);
                    String note = null;
                    if (actualValue < effectiveLower) {
                        if (use_default) {
                            actualValue = effectiveDefault;
                            note = "less than minimum - set to default value";
                        } else {
                            actualValue = effectiveLower;
                            note = "increased to min permitted value";
                        }
                    } else if (actualValue > effectiveUpper) {
                        if (use_default) {
                            actualValue = effectiveDefault;
                            note = "exceeded maximum - set to default value";
                        } else {
                            actualValue = effectiveUpper;
                            note = "reduced to max permitted value";
                        }
                    } else if (value != actualValue) {
                        note = "rounded down to multiple of " + multiple;
                    }
                    // Units are appended only to the traced text, never to the returned number.
                    String actual = Integer.toString(actualValue) + units;
                    bpm.traceProperty(propertyName, requestedValue, actual, info, location, note);
                } catch (NumberFormatException e) {
                    // Unparsable input takes the effective default and is reported even when
                    // tracing is off.
                    actualValue = effectiveDefault;

                    // Non-recoverable error - always report
                    tracePropertyError(propertyName, requestedValue, Integer.toString(actualValue), info, "parseIntProperty:733", "this property requires an int value");

                }
            }
            return actualValue;
        }
    }
}
