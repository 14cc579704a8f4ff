/*
 * Stand-in for the graphics framework's IlvBeansInterpretation: the style sheet engine. It reads
 * CSS style sheets, matches their rules against the nodes an IlvCSSModel describes, and applies
 * the declarations to beans by setting bean properties, the text values converted to the
 * property types. It holds only the members the maps library calls, and what makes them work.
 *
 * Supported: rules "selector, selector { name: value; ... }", comments, "!important", at-rules
 * skipped. Selectors: type ("Road"), "*", ".class", "#id", attribute tests "[a]", "[a=v]",
 * "[a!=v]", "[a<v]", "[a<=v]", "[a>v]", "[a>=v]" (numeric when both sides are numbers), "[a~=v]",
 * "[a^=v]", "[a$=v]", "[a*=v]", "[a|=v]", descendant "A B" and child "A > B" combinators.
 * Selectors with pseudo-classes never match. Precedence: !important, then specificity, then the
 * later style sheet, then the later rule.
 */
package ilog.views.util.css.model;

import ilog.views.util.beans.IlvPropertyEditorManager;
import ilog.views.util.css.IlvCSSModel;
import ilog.views.util.styling.IlvStylingException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IlvBeansInterpretation {

    /** The declaration that names the class of the bean to create. */
    private static final String CLASS = "class";

    private String[] styleSheets = new String[0];
    private List[] sheetRules = new List[0];
    private int debugMask;
    private final List listeners = new ArrayList();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public IlvBeansInterpretation() {
    }

    public synchronized void addBeanCustomizationListener(BeanCustomizationListener listener) {
        listeners.add(listener);
    }

    /**
     * Adds a listener told of the "styleSheets" property when the style sheets change.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * Sets the diagnostics: with a non-zero mask the matched declarations, and the declarations
     * that could not be applied, are printed to System.err.
     */
    public void setStyleSheetDebugMask(int mask) {
        debugMask = mask;
    }

    /**
     * Loads and parses the style sheets, each a file path or a URL (or, if it holds a "{", the
     * style sheet text itself). The later ones take precedence.
     * @throws IlvStylingException if a style sheet cannot be read or parsed; the previous style
     *         sheets are then kept.
     */
    public void setStyleSheets(String[] sheets) throws IlvStylingException {
        List[] rules = new List[sheets.length];
        for (int i = 0; i < sheets.length; i++)
            rules[i] = load(sheets[i]);
        String[] old;
        synchronized (this) {
            old = styleSheets;
            styleSheets = (String[]) sheets.clone();
            sheetRules = rules;
        }
        support.firePropertyChange("styleSheets", old, sheets.clone());
    }

    /**
     * Replaces the style sheet at an index of the current list.
     * @throws IlvStylingException if the style sheet cannot be read or parsed.
     * @throws ArrayIndexOutOfBoundsException if there is no style sheet at that index.
     */
    public void setStyleSheets(int index, String sheet) throws IlvStylingException {
        List rules = load(sheet);
        String[] old;
        String[] now;
        synchronized (this) {
            old = styleSheets;
            now = (String[]) old.clone();
            List[] nowRules = (List[]) sheetRules.clone();
            now[index] = sheet;
            nowRules[index] = rules;
            styleSheets = now;
            sheetRules = nowRules;
        }
        support.firePropertyChange("styleSheets", old, now.clone());
    }

    /**
     * Returns the declarations of the rules that match a node, by property name (in the order
     * of precedence, the value that wins kept), each value the text written in the style sheet.
     * @param model The model that describes the nodes.
     * @param root The node from which the node is found through the model's children (for the
     *             combinators); the node itself when it has no ancestors.
     * @param node The node to match.
     * @param marker Not used in matching.
     */
    public Map getDeclarations(IlvCSSModel model, Object root, Object node, Object marker) {
        List path = pathTo(model, root, node);
        List[] rules;
        synchronized (this) {
            rules = sheetRules;
        }
        List matched = new ArrayList();
        for (int s = 0; s < rules.length; s++)
            for (Iterator it = rules[s].iterator(); it.hasNext(); ) {
                Rule rule = (Rule) it.next();
                if (matches(model, rule, rule.parts.size() - 1, path, path.size() - 1))
                    for (Iterator d = rule.declarations.iterator(); d.hasNext(); ) {
                        Declaration decl = (Declaration) d.next();
                        matched.add(new Object[] { decl, new long[] {
                            decl.important ? 1 : 0, rule.specificity, s, rule.order } });
                    }
            }
        Collections.sort(matched, new Comparator() {
            public int compare(Object o1, Object o2) {
                long[] k1 = (long[]) ((Object[]) o1)[1];
                long[] k2 = (long[]) ((Object[]) o2)[1];
                for (int i = 0; i < k1.length; i++)
                    if (k1[i] != k2[i])
                        return k1[i] < k2[i] ? -1 : 1;
                return 0;
            }
        });
        Map result = new LinkedHashMap();
        for (Iterator it = matched.iterator(); it.hasNext(); ) {
            Declaration decl = (Declaration) ((Object[]) it.next())[0];
            result.remove(decl.name);
            result.put(decl.name, decl.value);
        }
        if (debugMask != 0 && !result.isEmpty())
            System.err.println("css: " + model.getType(node) + " -> " + result);
        return result;
    }

    /**
     * Creates the bean named by the "class" declaration of the node's rules (with its public
     * no-argument constructor) and applies the other declarations to it.
     * @return The new bean, or null when no rule gives a class.
     * @throws IlvStylingException if the class cannot be loaded or instantiated.
     */
    public Object createBean(IlvCSSModel model, Object root, Object node, Object marker) {
        Map declarations = getDeclarations(model, root, node, marker);
        Object className = declarations.get(CLASS);
        if (className == null)
            return null;
        Object bean;
        try {
            bean = loadClass(unquote(className.toString())).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IlvStylingException("cannot create the bean " + className + ": " + e);
        }
        apply(model, bean, declarations, marker);
        return bean;
    }

    /**
     * Applies the declarations of the node's rules to a bean, or creates the bean first as
     * {@link #createBean} does when it is null. The "class" declaration is not applied as a
     * property.
     * @return The bean.
     */
    public Object createBeanAndApplyDeclarations(IlvCSSModel model, Object root, Object node,
                                                 Object bean, Object marker) {
        if (bean == null)
            return createBean(model, root, node, marker);
        apply(model, bean, getDeclarations(model, root, node, marker), marker);
        return bean;
    }

    // ------------------------------------------------------------------ applying

    private void apply(IlvCSSModel model, Object bean, Map declarations, Object marker) {
        BeanCustomizationListener[] ls;
        synchronized (this) {
            ls = (BeanCustomizationListener[]) listeners.toArray(new BeanCustomizationListener[listeners.size()]);
        }
        for (int i = 0; i < ls.length; i++)
            ls[i].beforeBeanCustomized(model, bean, marker);
        PropertyDescriptor[] pds;
        try {
            pds = Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new IlvStylingException("cannot introspect " + bean.getClass().getName() + ": " + e);
        }
        int index = 0;
        for (Iterator it = declarations.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            if (CLASS.equals(name))
                continue;
            PropertyDescriptor pd = null;
            for (int i = 0; i < pds.length && pd == null; i++)
                if (pds[i].getName().equals(name))
                    pd = pds[i];
            if (pd == null || pd.getWriteMethod() == null) {
                debug("no writable property " + name + " in " + bean.getClass().getName());
                continue;
            }
            Object[] args;
            try {
                args = new Object[] { convert((String) entry.getValue(), pd) };
            } catch (RuntimeException e) {
                debug("bad value for " + name + ": " + entry.getValue() + " (" + e.getMessage() + ")");
                continue;
            }
            Method setter = pd.getWriteMethod();
            for (int i = 0; i < ls.length; i++)
                ls[i].beforeBeanPropertyCustomized(bean, setter, args, pd, index);
            try {
                setter.invoke(bean, args);
            } catch (InvocationTargetException e) {
                debug("setting " + name + " failed: " + e.getCause());
            } catch (IllegalAccessException e) {
                debug("setting " + name + " failed: " + e);
            }
            for (int i = 0; i < ls.length; i++)
                ls[i].afterBeanPropertyCustomized(bean, setter, args, pd, index);
            index++;
        }
        for (int i = 0; i < ls.length; i++)
            ls[i].afterBeanCustomized(model, bean, marker);
    }

    private void debug(String message) {
        if (debugMask != 0)
            System.err.println("css: " + message);
    }

    /**
     * Converts the text of a declaration to the type of a property: through the property's own
     * editor if it has one; else a quoted text is a String; "null" is null; then the editor of
     * the type (IlvPropertyEditorManager, which covers numbers, booleans, colors, paints, fonts,
     * chars, enums); then a class for Class properties; then arrays as comma separated elements;
     * then a class name gives a new instance; then a static field "pkg.Class.FIELD".
     */
    private static Object convert(String text, PropertyDescriptor pd) {
        Class type = pd.getPropertyType();
        if (pd.getPropertyEditorClass() != null) {
            try {
                PropertyEditor editor = (PropertyEditor) pd.getPropertyEditorClass()
                    .getDeclaredConstructor().newInstance();
                editor.setAsText(unquote(text));
                return editor.getValue();
            } catch (ReflectiveOperationException e) {
                // fall back on the type
            }
        }
        return convert(text, type);
    }

    private static Object convert(String text, Class type) {
        boolean quoted = unquote(text) != text;
        String t = unquote(text);
        if (type == String.class || type == Object.class || (quoted && type.isAssignableFrom(String.class)))
            return t;
        if (!type.isPrimitive() && "null".equals(t))
            return null;
        PropertyEditor editor = IlvPropertyEditorManager.findEditor(type);
        if (editor != null) {
            try {
                editor.setAsText(t);
                return editor.getValue();
            } catch (RuntimeException e) {
                Object constant = constant(t, type);
                if (constant != null)
                    return constant;
                throw e;
            }
        }
        try {
            if (type == Class.class)
                return loadClass(t);
            if (type.isArray()) {
                StringTokenizer st = new StringTokenizer(t, ",");
                Object array = Array.newInstance(type.getComponentType(), st.countTokens());
                for (int i = 0; st.hasMoreTokens(); i++)
                    Array.set(array, i, convert(st.nextToken().trim(), type.getComponentType()));
                return array;
            }
            Object constant = constant(t, type);
            if (constant != null)
                return constant;
            Class c = loadClass(t);
            if (type.isAssignableFrom(c))
                return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // reported below
        }
        throw new IllegalArgumentException("cannot convert to " + type.getName());
    }

    private static Object constant(String t, Class type) {
        int dot = t.lastIndexOf('.');
        if (dot <= 0)
            return null;
        try {
            Field f = loadClass(t.substring(0, dot)).getField(t.substring(dot + 1));
            if (!Modifier.isStatic(f.getModifiers()))
                return null;
            Object value = f.get(null);
            Class wrapper = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
            return wrapper.isInstance(value) ? value : null;
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Class loadClass(String name) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader != null) {
            try {
                return Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                // try the loader of this class
            }
        }
        return Class.forName(name);
    }

    /** Returns the text without its quotes, or the same object when it is not quoted. */
    private static String unquote(String text) {
        int n = text.length();
        if (n >= 2 && (text.charAt(0) == '"' || text.charAt(0) == '\'')
            && text.charAt(n - 1) == text.charAt(0)) {
            StringBuffer sb = new StringBuffer();
            for (int i = 1; i < n - 1; i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < n - 1)
                    c = text.charAt(++i);
                sb.append(c);
            }
            return sb.toString();
        }
        return text;
    }

    // ------------------------------------------------------------------ matching

    private static List pathTo(IlvCSSModel model, Object root, Object node) {
        List path = new ArrayList();
        if (root != null && root != node && findPath(model, root, node, path))
            return path;
        path.clear();
        path.add(node);
        return path;
    }

    private static boolean findPath(IlvCSSModel model, Object from, Object node, List path) {
        path.add(from);
        if (from == node)
            return true;
        Object[] children = model.getChildrenAsArray(from);
        if (children != null)
            for (int i = 0; i < children.length; i++)
                if (findPath(model, children[i], node, path))
                    return true;
        path.remove(path.size() - 1);
        return false;
    }

    private static boolean matches(IlvCSSModel model, Rule rule, int part, List path, int k) {
        if (!matches(model, (Compound) rule.parts.get(part), path.get(k)))
            return false;
        if (part == 0)
            return true;
        if (((Character) rule.combinators.get(part - 1)).charValue() == '>')
            return k > 0 && matches(model, rule, part - 1, path, k - 1);
        for (int j = k - 1; j >= 0; j--)
            if (matches(model, rule, part - 1, path, j))
                return true;
        return false;
    }

    private static boolean matches(IlvCSSModel model, Compound c, Object node) {
        if (c.never)
            return false;
        if (c.type != null && !c.type.equals(model.getType(node)))
            return false;
        if (c.id != null && !c.id.equals(model.getID(node)))
            return false;
        if (!c.classes.isEmpty()) {
            String classes = model.getCSSclasses(node);
            List have = new ArrayList();
            if (classes != null)
                for (StringTokenizer st = new StringTokenizer(classes); st.hasMoreTokens(); )
                    have.add(st.nextToken());
            if (!have.containsAll(c.classes))
                return false;
        }
        for (Iterator it = c.attributes.iterator(); it.hasNext(); ) {
            String[] a = (String[]) it.next();
            if (!test(model.getValueAsObject(node, a[0]), a[1], a[2]))
                return false;
        }
        return true;
    }

    private static boolean test(Object value, String op, String expected) {
        if (op == null)
            return value != null;
        if (value == null)
            return "!=".equals(op);
        String s = value.toString();
        Double n1 = number(value);
        Double n2 = number(expected);
        int cmp = (n1 != null && n2 != null) ? n1.compareTo(n2) : s.compareTo(expected);
        if ("=".equals(op))
            return cmp == 0;
        if ("!=".equals(op))
            return cmp != 0;
        if ("<".equals(op))
            return cmp < 0;
        if ("<=".equals(op))
            return cmp <= 0;
        if (">".equals(op))
            return cmp > 0;
        if (">=".equals(op))
            return cmp >= 0;
        if ("~=".equals(op))
            return (" " + s.trim().replaceAll("\\s+", " ") + " ").indexOf(" " + expected + " ") >= 0;
        if ("^=".equals(op))
            return s.startsWith(expected);
        if ("$=".equals(op))
            return s.endsWith(expected);
        if ("*=".equals(op))
            return s.indexOf(expected) >= 0;
        return s.equals(expected) || s.startsWith(expected + "-");   // |=
    }

    private static Double number(Object value) {
        if (value instanceof Number)
            return Double.valueOf(((Number) value).doubleValue());
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ parsing

    private static class Declaration {
        String name;
        String value;
        boolean important;
    }

    private static class Compound {
        String type;
        String id;
        List classes = new ArrayList();
        List attributes = new ArrayList();   // {name, operator or null, value}
        boolean never;
    }

    private static class Rule {
        List parts = new ArrayList();         // Compound
        List combinators = new ArrayList();   // Character ' ' or '>'
        List declarations;
        long specificity;
        int order;
    }

    private static final Pattern ATTRIBUTE =
        Pattern.compile("\\s*([^\\s=!<>~^$*|]+)\\s*(?:(=|!=|<=|>=|<|>|~=|\\^=|\\$=|\\*=|\\|=)\\s*(.*?))?\\s*");

    private static final Pattern IMPORTANT =
        Pattern.compile("(.*?)\\s*!\\s*important", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static List load(String location) {
        String text;
        if (location == null)
            throw new IlvStylingException("no style sheet");
        if (location.indexOf('{') >= 0) {
            text = location;
        } else {
            try {
                File file = new File(location);
                InputStream in = file.isFile() ? new FileInputStream(file)
                    : new URL(location).openStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                    text = new String(out.toByteArray(), "UTF-8");
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new IlvStylingException("cannot read the style sheet " + location + ": " + e);
            }
        }
        return parse(text, location);
    }

    /** Returns the index of c in s from a position, outside quotes, or -1. */
    private static int indexOf(String s, int from, char c) {
        char quote = 0;
        for (int i = from; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                if (ch == '\\')
                    i++;
                else if (ch == quote)
                    quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == c) {
                return i;
            }
        }
        return -1;
    }

    private static List split(String s, char c) {
        List parts = new ArrayList();
        int from = 0;
        for (int i; (i = indexOf(s, from, c)) >= 0; from = i + 1)
            parts.add(s.substring(from, i));
        parts.add(s.substring(from));
        return parts;
    }

    private static List parse(String text, String source) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                int close = i + 1;
                while (close < text.length() && text.charAt(close) != c)
                    close += text.charAt(close) == '\\' ? 2 : 1;
                sb.append(text, i, Math.min(close + 1, text.length()));
                i = close;
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                if (end < 0)
                    throw new IlvStylingException(source + ": unclosed comment");
                sb.append(' ');
                i = end + 1;
            } else {
                sb.append(c);
            }
        }
        String css = sb.toString();
        List rules = new ArrayList();
        int order = 0;
        int pos = 0;
        while (true) {
            while (pos < css.length() && Character.isWhitespace(css.charAt(pos)))
                pos++;
            if (pos >= css.length())
                break;
            int open = indexOf(css, pos, '{');
            if (css.charAt(pos) == '@') {
                int semi = indexOf(css, pos, ';');
                if (semi >= 0 && (open < 0 || semi < open)) {
                    pos = semi + 1;
                    continue;
                }
            }
            if (open < 0)
                throw new IlvStylingException(source + ": '{' expected after \"" + css.substring(pos).trim() + "\"");
            int close = indexOf(css, open, '}');
            if (close < 0)
                throw new IlvStylingException(source + ": '}' missing");
            if (css.charAt(pos) == '@') {
                // a block at-rule (@media...) is skipped, nested blocks included
                int depth = 0;
                for (close = open; close < css.length(); close++) {
                    char c = css.charAt(close);
                    if (c == '{')
                        depth++;
                    else if (c == '}' && --depth == 0)
                        break;
                }
                pos = close + 1;
                continue;
            }
            List declarations = parseDeclarations(css.substring(open + 1, close), source);
            for (Iterator it = split(css.substring(pos, open), ',').iterator(); it.hasNext(); ) {
                Rule rule = parseSelector(((String) it.next()).trim(), source);
                rule.declarations = declarations;
                rule.order = order++;
                rules.add(rule);
            }
            pos = close + 1;
        }
        return rules;
    }

    private static List parseDeclarations(String block, String source) {
        List result = new ArrayList();
        for (Iterator it = split(block, ';').iterator(); it.hasNext(); ) {
            String d = ((String) it.next()).trim();
            if (d.length() == 0)
                continue;
            int colon = indexOf(d, 0, ':');
            if (colon <= 0)
                throw new IlvStylingException(source + ": bad declaration \"" + d + "\"");
            Declaration decl = new Declaration();
            decl.name = d.substring(0, colon).trim();
            decl.value = d.substring(colon + 1).trim();
            Matcher m = IMPORTANT.matcher(decl.value);
            if (m.matches()) {
                decl.important = true;
                decl.value = m.group(1);
            }
            result.add(decl);
        }
        return result;
    }

    private static Rule parseSelector(String s, String source) {
        if (s.length() == 0)
            throw new IlvStylingException(source + ": empty selector");
        Rule rule = new Rule();
        int ids = 0, classes = 0, types = 0;
        char combinator = 0;
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                if (combinator == 0)
                    combinator = ' ';
                i++;
                continue;
            }
            if (c == '>') {
                if (rule.parts.isEmpty())
                    throw new IlvStylingException(source + ": bad selector \"" + s + "\"");
                combinator = '>';
                i++;
                continue;
            }
            if (!rule.parts.isEmpty())
                rule.combinators.add(Character.valueOf(combinator == 0 ? ' ' : combinator));
            combinator = 0;
            Compound part = new Compound();
            int start = i;
            if (c == '*') {
                i++;
            } else if (isNameChar(c)) {
                int end = nameEnd(s, i);
                part.type = s.substring(i, end);
                types++;
                i = end;
            }
            while (i < s.length()) {
                c = s.charAt(i);
                if (c == '.' || c == '#') {
                    int end = nameEnd(s, i + 1);
                    if (end == i + 1)
                        throw new IlvStylingException(source + ": bad selector \"" + s + "\"");
                    String name = s.substring(i + 1, end);
                    if (c == '.') {
                        part.classes.add(name);
                        classes++;
                    } else {
                        part.id = name;
                        ids++;
                    }
                    i = end;
                } else if (c == '[') {
                    int end = indexOf(s, i, ']');
                    Matcher m = end < 0 ? null : ATTRIBUTE.matcher(s.substring(i + 1, end));
                    if (m == null || !m.matches())
                        throw new IlvStylingException(source + ": bad attribute test in \"" + s + "\"");
                    String value = m.group(3) == null ? null : unquote(m.group(3));
                    part.attributes.add(new String[] { m.group(1), m.group(2), value });
                    classes++;
                    i = end + 1;
                } else if (c == ':') {
                    int end = nameEnd(s, i + (i + 1 < s.length() && s.charAt(i + 1) == ':' ? 2 : 1));
                    if (end < s.length() && s.charAt(end) == '(') {
                        end = indexOf(s, end, ')');
                        end = end < 0 ? s.length() : end + 1;
                    }
                    part.never = true;
                    classes++;
                    i = end;
                } else {
                    break;
                }
            }
            if (i == start)
                throw new IlvStylingException(source + ": bad selector \"" + s + "\"");
            rule.parts.add(part);
        }
        if (combinator == '>')
            throw new IlvStylingException(source + ": bad selector \"" + s + "\"");
        rule.specificity = ids * 1000000L + classes * 1000L + types;
        return rule;
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '\\' || c > 127;
    }

    private static int nameEnd(String s, int i) {
        while (i < s.length() && isNameChar(s.charAt(i)))
            i += s.charAt(i) == '\\' ? 2 : 1;
        return Math.min(i, s.length());
    }
}
