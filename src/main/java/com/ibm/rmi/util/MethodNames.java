/*
 * Builds, once per remote interface, the IDL operation name of each of its non-static public
 * methods and stores them in a map that mapMethod then reads. The constructor works in passes: it
 * first marks getters and matching setters as attributes, then counts how often each remaining
 * Java name occurs, and finally builds each name through identifier, caseSuffix and
 * overloadSuffix. Every helper is static and depends only on its arguments, and the names map is
 * written only inside the constructor.
 */
package com.ibm.rmi.util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps the methods of an RMI/IDL remote interface to their IDL operation names, following the
 * Java to IDL mapping: property accessors become _get_/_set_ attribute operations, overloaded
 * names get their mangled parameter types appended, names that differ only in case get the
 * positions of their capitals appended, IDL keywords get a leading underscore and a leading
 * underscore gets a J.
 */
public final class MethodNames {

    /**
     * Matched against the lower-cased name, so "Case" and "case" both get a leading underscore.
     */
    private static final Set IDL_KEYWORDS = new HashSet(java.util.Arrays.asList(new String[] {
        "abstract", "any", "attribute", "boolean", "case", "char", "const", "context", "custom",
        "default", "double", "enum", "exception", "factory", "false", "fixed", "float", "in",
        "inout", "interface", "long", "module", "native", "object", "octet", "oneway", "out",
        "private", "public", "raises", "readonly", "sequence", "short", "string", "struct",
        "supports", "switch", "true", "truncatable", "typedef", "union", "unsigned",
        "valuebase", "valuetype", "void", "wchar", "wstring" }));

    private final Map names = new HashMap();

    private MethodNames(Class remoteInterface) {
        Method[] methods = remoteInterface.getMethods();
        List ops = new ArrayList();
        for (int i = 0; i < methods.length; i++) {
            // Static methods never become operations and are left out of every later pass,
            // including the case-clash and overload checks.
            if (!Modifier.isStatic(methods[i].getModifiers()))
                ops.add(methods[i]);
        }

        // Attributes: getX()/isX() with a setX(T) of the same type are read-write.
        Map attribute = new HashMap();
        // A getter is mapped to _get_ even when it has no setter, which makes it a read-only
        // attribute.
        for (int i = 0; i < ops.size(); i++) {
            Method m = (Method) ops.get(i);
            String property = getterProperty(m);
            if (property != null)
                attribute.put(m, "_get_" + property);
        }
        // This pass runs after the getter pass so that setterProperty can look for its getter
        // among ops.
        for (int i = 0; i < ops.size(); i++) {
            Method m = (Method) ops.get(i);
            String property = setterProperty(m, ops);
            if (property != null)
                attribute.put(m, "_set_" + property);
        }

        // Overloaded operation names (attributes do not take part).
        Map count = new HashMap();
        // Attributes are left out of the count, so getFoo() beside getFoo(int) leaves the second
        // with a count of 1 and no suffix.
        for (int i = 0; i < ops.size(); i++) {
            Method m = (Method) ops.get(i);
            if (!attribute.containsKey(m)) {
                Integer n = (Integer) count.get(m.getName());
                count.put(m.getName(), Integer.valueOf(n == null ? 1 : n.intValue() + 1));
            }
        }
        for (int i = 0; i < ops.size(); i++) {
            Method m = (Method) ops.get(i);
            String idl = (String) attribute.get(m);
            if (idl == null) {
                // Suffixes go after the escaped identifier. For example, fooBar next to foobar
                // becomes "fooBar_3", and an overloaded foo(int, String) becomes
                // "foo__long__CORBA_WStringValue".
                idl = identifier(m.getName());
                if (isCaseClash(m.getName(), ops))
                    idl = idl + caseSuffix(m.getName());
                // This lookup never returns null here, because every non-attribute method was
                // counted above.
                if (((Integer) count.get(m.getName())).intValue() > 1)
                    idl = idl + overloadSuffix(m.getParameterTypes());
            }
            names.put(m, idl);
        }
    }

    public static MethodNames createMapper(Class remoteInterface) {
        return new MethodNames(remoteInterface);
    }

    /** The IDL operation name of method. */
    public String mapMethod(Method method) {
        String name = (String) names.get(method);
        // A method that is not in the map, such as one from another interface, gets only the
        // identifier rules and no suffixes.
        return name != null ? name : identifier(method.getName());
    }

    private static boolean isCaseClash(String name, List ops) {
        for (int i = 0; i < ops.size(); i++) {
            String other = ((Method) ops.get(i)).getName();
            // The check runs over every op, attributes included, so a getter can force a suffix on
            // a method whose name differs from it only in case.
            if (!other.equals(name) && other.equalsIgnoreCase(name))
                return true;
        }
        return false;
    }

    /** "_" then the index of each capital letter, each after its own "_". */
    private static String caseSuffix(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            if (Character.isUpperCase(name.charAt(i)))
                sb.append('_').append(i);
        }
        // A name with no capitals still gets "_" appended. For example, "abc" gets "_", while
        // "aBc" gets "_1".
        return sb.length() == 0 ? "_" : sb.toString();
    }

    private static String getterProperty(Method m) {
        // The getter must take no arguments and must declare at least one exception, each of them
        // a RemoteException.
        if (m.getParameterTypes().length != 0 || !throwsOnlyRemote(m))
            return null;
        String n = m.getName();
        Class r = m.getReturnType();
        if (n.startsWith("get") && n.length() > 3 && r != Void.TYPE)
            return property(n.substring(3));
        if (n.startsWith("is") && n.length() > 2 && r == Boolean.TYPE)
            return property(n.substring(2));
        return null;
    }

    private static String setterProperty(Method m, List ops) {
        String n = m.getName();
        Class[] p = m.getParameterTypes();
        // A setter must return void and take one parameter, and it becomes an attribute only when
        // a getter of exactly that parameter type exists.
        if (!n.startsWith("set") || n.length() <= 3 || p.length != 1 || m.getReturnType() != Void.TYPE
            || !throwsOnlyRemote(m))
            return null;
        String base = n.substring(3);
        for (int i = 0; i < ops.size(); i++) {
            Method g = (Method) ops.get(i);
            if (g.getParameterTypes().length == 0 && g.getReturnType() == p[0] && throwsOnlyRemote(g)
                && (g.getName().equals("get" + base) || (p[0] == Boolean.TYPE && g.getName().equals("is" + base))))
                return property(base);
        }
        return null;
    }

    /** An accessor may throw only RemoteException and its subclasses. */
    private static boolean throwsOnlyRemote(Method m) {
        Class[] ex = m.getExceptionTypes();
        boolean remote = false;
        for (int i = 0; i < ex.length; i++) {
            if (!java.rmi.RemoteException.class.isAssignableFrom(ex[i]))
                return false;
            remote = true;
        }
        // A method that declares no exceptions returns false here, so it stays a plain operation.
        return remote;
    }

    /** The property name: the first letter in lower case unless the first two are capitals. */
    private static String property(String base) {
        // "getURL" keeps "URL", while "getName" gives "name" and "getX" gives "x".
        if (base.length() > 1 && Character.isUpperCase(base.charAt(0)) && Character.isUpperCase(base.charAt(1)))
            return identifier(base);
        return identifier(Character.toLowerCase(base.charAt(0)) + base.substring(1));
    }

    private static String identifier(String name) {
        // The J is added before escaping, so "_foo" becomes "J_foo" and never collides with the
        // keyword escape below.
        if (name.startsWith("_"))
            name = "J" + name;
        name = escapeIllegal(name);
        if (IDL_KEYWORDS.contains(name.toLowerCase()))
            name = "_" + name;
        return name;
    }

    /** Characters outside IDL identifiers become U followed by four hex digits. */
    private static String escapeIllegal(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_')
                sb.append(c);
            else {
                // A char never needs more than four hex digits. For example, 'é' gives "e9", which
                // becomes "U00E9".
                String hex = Integer.toHexString(c).toUpperCase();
                sb.append('U');
                for (int k = hex.length(); k < 4; k++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

    /** "__" followed by each parameter's mangled IDL type name, each after its own "__". */
    private static String overloadSuffix(Class[] params) {
        // A no-argument overload gets "__" alone, which keeps it apart from foo(int) and its
        // "__long".
        if (params.length == 0)
            return "__";
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < params.length; i++)
            sb.append("__").append(mangledType(params[i]));
        return sb.toString();
    }

    private static String mangledType(Class c) {
        if (c.isArray()) {
            int dims = 0;
            Class e = c;
            while (e.isArray()) {
                dims++;
                e = e.getComponentType();
            }
            // An int[][] gives "org_omg_boxedRMI_seq2_long", and a java.util.Date[] gives
            // "org_omg_boxedRMI_java_util_seq1_Date".
            StringBuffer sb = new StringBuffer("org_omg_boxedRMI_");
            String elem = mangledType(e);
            if (e.isPrimitive())
                sb.append("seq").append(dims).append('_').append(elem);
            else {
                // For the CORBA_ and javax_rmi_CORBA_ names, seq is placed after the last
                // underscore. For example, String[] gives
                // "org_omg_boxedRMI_CORBA_seq1_WStringValue".
                int last = elem.lastIndexOf('_');
                // A class with no package adds nothing here, so its seq part follows the boxedRMI
                // prefix directly.
                String pkg = e.getPackage() == null ? "" : e.getPackage().getName().replace('.', '_') + "_";
                // A nested class Outer$Inner gives "Outer__Inner", which matches the non-array
                // rule on the last line.
                String simple = e.getName().substring(e.getName().lastIndexOf('.') + 1).replace("$", "__");
                if (elem.startsWith("CORBA_") || elem.startsWith("javax_rmi_CORBA_"))
                    sb.append(elem.substring(0, last + 1)).append("seq").append(dims).append('_').append(elem.substring(last + 1));
                else
                    sb.append(pkg).append("seq").append(dims).append('_').append(simple);
            }
            return sb.toString();
        }
        if (c == Void.TYPE) return "void";
        if (c == Boolean.TYPE) return "boolean";
        if (c == Character.TYPE) return "wchar";
        if (c == Byte.TYPE) return "octet";
        if (c == Short.TYPE) return "short";
        if (c == Integer.TYPE) return "long";
        if (c == Long.TYPE) return "long_long";
        if (c == Float.TYPE) return "float";
        if (c == Double.TYPE) return "double";
        if (c == Object.class) return "java_lang_Object";
        if (c == String.class) return "CORBA_WStringValue";
        if (c == Class.class) return "javax_rmi_CORBA_ClassDesc";
        if (c == java.io.Serializable.class) return "java_io_Serializable";
        if (c == java.io.Externalizable.class) return "java_io_Externalizable";
        if (c == java.rmi.Remote.class) return "java_rmi_Remote";
        // This check comes after the java.lang.Object one, so only the CORBA Object interface maps
        // to the bare "Object".
        if (c == org.omg.CORBA.Object.class) return "Object";
        return c.getName().replace('.', '_').replace("$", "__");
    }
}
