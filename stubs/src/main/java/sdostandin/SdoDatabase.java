/*
 * Part of the in-memory Oracle Spatial stand-in (see SdoDriver): one database. It holds the tables
 * the maps library creates, its indexes and the geometry metadata, shows them through the
 * dictionary views the library reads (SYS.ALL_OBJECTS, SYS.ALL_TAB_COLUMNS, USER_USERS,
 * USER_SDO_GEOM_METADATA, USER_SDO_INDEX_METADATA, MDSYS.CS_SRS, DUAL), and runs the statements
 * read by SdoSql, with the spatial routines the library calls: the relational layer procedures
 * SDO_GEOM.INIT_ELEMENT / ADD_NODES, SDO_ADMIN.SDO_CODE_SIZE / POPULATE_INDEX,
 * SDO_TUNE.ESTIMATE_TILING_LEVEL, the object model SDO_TUNE.EXTENT_OF, and SDO_FILTER as a
 * bounding-box test. Errors are SQLExceptions carrying the server's ORA- codes.
 */
package sdostandin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import sdostandin.SdoSql.Assign;
import sdostandin.SdoSql.Block;
import sdostandin.SdoSql.Call;
import sdostandin.SdoSql.Cmp;
import sdostandin.SdoSql.Cond;
import sdostandin.SdoSql.Count;
import sdostandin.SdoSql.CreateIndex;
import sdostandin.SdoSql.CreateTable;
import sdostandin.SdoSql.Delete;
import sdostandin.SdoSql.Drop;
import sdostandin.SdoSql.Expr;
import sdostandin.SdoSql.From;
import sdostandin.SdoSql.Insert;
import sdostandin.SdoSql.Item;
import sdostandin.SdoSql.Lit;
import sdostandin.SdoSql.Logic;
import sdostandin.SdoSql.Neg;
import sdostandin.SdoSql.Not;
import sdostandin.SdoSql.Param;
import sdostandin.SdoSql.ProcCall;
import sdostandin.SdoSql.Ref;
import sdostandin.SdoSql.Select;
import sdostandin.SdoSql.Stmt;
import sdostandin.SdoSql.Update;

final class SdoDatabase {

    /** A value of an object type (SDO_GEOMETRY, SDO_POINT_TYPE, SDO_DIM_ELEMENT). */
    static final class SdoObject {
        final String type;
        final Object[] attributes;

        SdoObject(String type, Object[] attributes) {
            this.type = type;
            this.attributes = attributes;
        }
    }

    /** A value of a varray type (SDO_ELEM_INFO_ARRAY, SDO_ORDINATE_ARRAY, SDO_DIM_ARRAY). */
    static final class SdoArray {
        final String type;
        final Object[] elements;

        SdoArray(String type, Object[] elements) {
            this.type = type;
            this.elements = elements;
        }
    }

    /** A connected user. */
    static final class Session {
        final SdoDatabase db;
        final String user;
        final String url;

        Session(SdoDatabase db, String user, String url) {
            this.db = db;
            this.user = user;
            this.url = url;
        }
    }

    /** The rows of a query, or the count of rows a statement changed. */
    static final class Result {
        final List<String> labels = new ArrayList<>();
        final List<String> typeNames = new ArrayList<>();
        final List<Object[]> rows = new ArrayList<>();
        int updateCount = 0;
        boolean query;
    }

    /** A table, or a dictionary view over the catalog. */
    abstract static class Rel {
        final String owner, name;
        final List<String> columns = new ArrayList<>();
        final List<String> types = new ArrayList<>();

        Rel(String owner, String name, String... columnsAndTypes) {
            this.owner = owner;
            this.name = name;
            for (int i = 0; i < columnsAndTypes.length; i += 2) {
                columns.add(columnsAndTypes[i]);
                types.add(columnsAndTypes[i + 1]);
            }
        }

        int column(String column) {
            for (int i = 0; i < columns.size(); i++)
                if (columns.get(i).equalsIgnoreCase(column))
                    return i;
            return -1;
        }

        abstract List<Object[]> rows() throws SQLException;

        void insert(Object[] row) throws SQLException {
            throw error(1732, "data manipulation operation not legal on this view");
        }

        void delete(Object[] row) throws SQLException {
            throw error(1732, "data manipulation operation not legal on this view");
        }

        boolean updatable() {
            return false;
        }
    }

    static final class Table extends Rel {
        final List<Object[]> data = new ArrayList<>();

        Table(String owner, String name) {
            super(owner, name);
        }

        @Override
        List<Object[]> rows() {
            return new ArrayList<>(data);
        }

        @Override
        void insert(Object[] row) {
            data.add(row);
        }

        @Override
        void delete(Object[] row) {
            for (int i = 0; i < data.size(); i++)
                if (data.get(i) == row) {
                    data.remove(i);
                    return;
                }
        }

        @Override
        boolean updatable() {
            return true;
        }
    }

    static final class Index {
        String owner, name, parameters;
        Table table;
        List<String> columns;
        boolean spatial;
        boolean metadata;
    }

    private static final String[] PACKAGES = {"SDO_ADMIN", "SDO_GEOM", "SDO_TUNE", "SDO_MIGRATE"};
    private static final String[] TYPES = {"SDO_GEOMETRY", "SDO_POINT_TYPE", "SDO_ELEM_INFO_ARRAY",
                                           "SDO_ORDINATE_ARRAY", "SDO_DIM_ARRAY", "SDO_DIM_ELEMENT"};

    final String name;
    private final List<Table> tables = new ArrayList<>();
    private final List<Index> indexes = new ArrayList<>();
    /** Rows of the geometry metadata: OWNER, TABLE_NAME, COLUMN_NAME, DIMINFO, SRID. */
    private final List<Object[]> geometryMetadata = new ArrayList<>();

    SdoDatabase(String name) {
        this.name = name;
        Table srs = new Table("MDSYS", "CS_SRS");
        String[] cols = {"CS_NAME", "VARCHAR2", "SRID", "NUMBER", "AUTH_SRID", "NUMBER",
                         "AUTH_NAME", "VARCHAR2", "WKTEXT", "VARCHAR2"};
        for (int i = 0; i < cols.length; i += 2) {
            srs.columns.add(cols[i]);
            srs.types.add(cols[i + 1]);
        }
        String wgs84 = "DATUM [\"World Geodetic System 1984\", SPHEROID [\"WGS 84\", 6378137, 298.257223563]], "
            + "PRIMEM [\"Greenwich\", 0.000000], UNIT [\"Decimal Degree\", 0.0174532925199433]]";
        srs.data.add(new Object[] {"Longitude / Latitude (WGS 84)", BigDecimal.valueOf(8307), null,
                                   "Oracle", "GEOGCS [\"Longitude / Latitude (WGS 84)\", " + wgs84});
        srs.data.add(new Object[] {"WGS 84", BigDecimal.valueOf(4326), BigDecimal.valueOf(4326),
                                   "EPSG", "GEOGCS [\"WGS 84\", " + wgs84});
        tables.add(srs);
    }

    static SQLException error(int code, String message) {
        return new SQLException(String.format("ORA-%05d: %s", code, message), code == 1017 ? "72000" : "42000", code);
    }

    // ---- catalog

    private Table findTable(String owner, String table) {
        for (Table t : tables)
            if (t.owner.equals(owner) && t.name.equals(table))
                return t;
        return null;
    }

    private Index findIndex(String owner, String index) {
        for (Index i : indexes)
            if (i.owner.equals(owner) && i.name.equals(index))
                return i;
        return null;
    }

    private static String ownerOf(Session s, String qualified) {
        int dot = qualified.lastIndexOf('.');
        return dot < 0 ? s.user : qualified.substring(0, dot).toUpperCase(Locale.ROOT);
    }

    private static String nameOf(String qualified) {
        return qualified.substring(qualified.lastIndexOf('.') + 1);
    }

    Table table(Session s, String qualified) throws SQLException {
        Table t = findTable(ownerOf(s, qualified), nameOf(qualified));
        if (t == null && qualified.indexOf('.') < 0)
            t = findTable("MDSYS", nameOf(qualified));
        if (t == null)
            throw error(942, "table or view does not exist");
        return t;
    }

    /** A table of a relational layer: the layer name as bound, with its suffix. */
    private Table layerTable(Session s, Object layer, String suffix) throws SQLException {
        if (layer == null)
            throw error(13000, "layer name is null");
        return table(s, layer.toString().toUpperCase(Locale.ROOT) + suffix);
    }

    Rel relation(final Session s, String qualified) throws SQLException {
        int dot = qualified.lastIndexOf('.');
        String owner = dot < 0 ? null : qualified.substring(0, dot).toUpperCase(Locale.ROOT);
        String view = nameOf(qualified);
        if (owner != null && !owner.equals("SYS") && !owner.equals("MDSYS") && !owner.equals("PUBLIC"))
            return table(s, qualified);
        if (owner == null) {
            Table t = findTable(s.user, view);
            if (t != null)
                return t;
        }
        switch (view) {
        case "DUAL":
            return new Rel("SYS", view, "DUMMY", "VARCHAR2") {
                List<Object[]> rows() {
                    return List.<Object[]>of(new Object[] {"X"});
                }
            };
        case "USER_USERS":
            return new Rel("SYS", view, "USERNAME", "VARCHAR2") {
                List<Object[]> rows() {
                    return List.<Object[]>of(new Object[] {s.user});
                }
            };
        case "ALL_OBJECTS":
            return new Rel("SYS", view, "OWNER", "VARCHAR2", "OBJECT_NAME", "VARCHAR2",
                           "OBJECT_TYPE", "VARCHAR2", "STATUS", "VARCHAR2") {
                List<Object[]> rows() {
                    List<Object[]> r = new ArrayList<>();
                    for (Table t : tables)
                        r.add(new Object[] {t.owner, t.name, "TABLE", "VALID"});
                    for (Index i : indexes)
                        r.add(new Object[] {i.owner, i.name, "INDEX", "VALID"});
                    for (String p : PACKAGES)
                        r.add(new Object[] {"MDSYS", p, "PACKAGE", "VALID"});
                    for (String p : TYPES)
                        r.add(new Object[] {"MDSYS", p, "TYPE", "VALID"});
                    r.add(new Object[] {"MDSYS", "USER_SDO_GEOM_METADATA", "VIEW", "VALID"});
                    return r;
                }
            };
        case "ALL_TAB_COLUMNS":
            return new Rel("SYS", view, "OWNER", "VARCHAR2", "TABLE_NAME", "VARCHAR2",
                           "COLUMN_NAME", "VARCHAR2", "DATA_TYPE", "VARCHAR2", "COLUMN_ID", "NUMBER") {
                List<Object[]> rows() {
                    List<Object[]> r = new ArrayList<>();
                    for (Table t : tables)
                        for (int i = 0; i < t.columns.size(); i++)
                            r.add(new Object[] {t.owner, t.name, t.columns.get(i), t.types.get(i),
                                                BigDecimal.valueOf(i + 1)});
                    return r;
                }
            };
        case "USER_SDO_GEOM_METADATA":
        case "ALL_SDO_GEOM_METADATA": {
            final boolean all = view.startsWith("ALL");
            final Map<Object[], Object[]> backing = new IdentityHashMap<>();
            Rel r = new Rel("MDSYS", view) {
                List<Object[]> rows() {
                    List<Object[]> r = new ArrayList<>();
                    for (Object[] m : geometryMetadata) {
                        if (!all && !m[0].equals(s.user))
                            continue;
                        Object[] row = all ? m.clone() : Arrays.copyOfRange(m, 1, m.length);
                        backing.put(row, m);
                        r.add(row);
                    }
                    return r;
                }

                void insert(Object[] row) throws SQLException {
                    if (all)
                        super.insert(row);
                    if (row[0] == null || row[1] == null)
                        throw error(1400, "cannot insert NULL into (\"SDO_TABLE_NAME\")");
                    for (Object[] m : geometryMetadata)
                        if (m[0].equals(s.user) && m[1].equals(row[0]) && m[2].equals(row[1]))
                            throw error(13223, "duplicate entry for " + row[0] + "." + row[1]
                                        + " in SDO_GEOM_METADATA");
                    Object[] m = new Object[5];
                    m[0] = s.user;
                    System.arraycopy(row, 0, m, 1, 4);
                    geometryMetadata.add(m);
                }

                void delete(Object[] row) throws SQLException {
                    if (all)
                        super.delete(row);
                    geometryMetadata.remove(backing.get(row));
                }
            };
            if (all)
                r.columns.add("OWNER");
            r.columns.addAll(List.of("TABLE_NAME", "COLUMN_NAME", "DIMINFO", "SRID"));
            if (all)
                r.types.add("VARCHAR2");
            r.types.addAll(List.of("VARCHAR2", "VARCHAR2", "MDSYS.SDO_DIM_ARRAY", "NUMBER"));
            return r;
        }
        case "USER_SDO_INDEX_METADATA": {
            final Map<Object[], Index> backing = new IdentityHashMap<>();
            return new Rel("MDSYS", view, "SDO_INDEX_OWNER", "VARCHAR2", "SDO_INDEX_NAME", "VARCHAR2",
                           "SDO_INDEX_TABLE", "VARCHAR2", "SDO_INDEX_TYPE", "VARCHAR2",
                           "SDO_LEVEL", "NUMBER", "SDO_NUMTILES", "NUMBER") {
                List<Object[]> rows() {
                    List<Object[]> r = new ArrayList<>();
                    for (Index i : indexes) {
                        if (!i.spatial || !i.metadata || !i.owner.equals(s.user))
                            continue;
                        int level = indexParameter(i, "SDO_LEVEL");
                        Object[] row = {i.owner, i.name, "MDRT_" + i.name + "$", level > 0 ? "QTREE" : "RTREE",
                                        BigDecimal.valueOf(level),
                                        BigDecimal.valueOf(indexParameter(i, "SDO_NUMTILES"))};
                        backing.put(row, i);
                        r.add(row);
                    }
                    return r;
                }

                void delete(Object[] row) {
                    backing.get(row).metadata = false;
                }
            };
        }
        default:
            if (owner != null)
                return table(s, qualified);
            throw error(942, "table or view does not exist");
        }
    }

    private static int indexParameter(Index i, String key) {
        if (i.parameters == null)
            return 0;
        for (String part : i.parameters.split(",")) {
            String[] kv = part.split("=");
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(key)) {
                try {
                    return Integer.parseInt(kv[1].trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    // ---- execution

    /** The state of one execution: bound parameters, out parameters, block variables. */
    static final class Exec {
        final Session session;
        final Map<Integer, Object> params;
        final Map<Integer, Object> outs;
        final Map<String, Object> variables = new HashMap<>();

        Exec(Session session, Map<Integer, Object> params, Map<Integer, Object> outs) {
            this.session = session;
            this.params = params;
            this.outs = outs;
        }
    }

    /** The rows being evaluated: one source (a table or subquery) and its current row each. */
    static final class Env {
        final List<String[]> names = new ArrayList<>(); // {alias, table, qualified table}
        final List<List<String>> columns = new ArrayList<>();
        final List<List<String>> types = new ArrayList<>();
        Object[][] current;
    }

    synchronized Result execute(Session s, String sql, Map<Integer, Object> params,
                                Map<Integer, Object> outs) throws SQLException {
        Stmt st = SdoSql.parse(sql);
        return run(st, new Exec(s, params, outs));
    }

    private Result run(Stmt st, Exec x) throws SQLException {
        Session s = x.session;
        Result r = new Result();
        if (st instanceof Select)
            return select((Select) st, x);
        if (st instanceof Insert) {
            Insert q = (Insert) st;
            Rel rel = relation(s, q.table);
            int n = q.columns == null ? rel.columns.size() : q.columns.size();
            if (q.values.size() > n)
                throw error(913, "too many values");
            if (q.values.size() < n)
                throw error(947, "not enough values");
            Object[] row = new Object[rel.columns.size()];
            for (int i = 0; i < n; i++) {
                int c = q.columns == null ? i : rel.column(nameOf(q.columns.get(i)));
                if (c < 0)
                    throw invalidIdentifier(q.columns.get(i));
                row[c] = store(eval(q.values.get(i), null, x), rel.types.get(c));
            }
            rel.insert(row);
            r.updateCount = 1;
        } else if (st instanceof Delete) {
            Delete q = (Delete) st;
            Rel rel = relation(s, q.table);
            Env env = env(rel, null);
            for (Object[] row : rel.rows()) {
                env.current[0] = row;
                if (q.where == null || test(q.where, env, x)) {
                    rel.delete(row);
                    r.updateCount++;
                }
            }
        } else if (st instanceof Update) {
            Update q = (Update) st;
            Rel rel = relation(s, q.table);
            if (!rel.updatable())
                throw error(1732, "data manipulation operation not legal on this view");
            int[] cols = new int[q.columns.size()];
            for (int i = 0; i < cols.length; i++)
                if ((cols[i] = rel.column(nameOf(q.columns.get(i)))) < 0)
                    throw invalidIdentifier(q.columns.get(i));
            Env env = env(rel, null);
            for (Object[] row : rel.rows()) {
                env.current[0] = row;
                if (q.where == null || test(q.where, env, x)) {
                    Object[] values = new Object[cols.length];
                    for (int i = 0; i < cols.length; i++)
                        values[i] = store(eval(q.values.get(i), env, x), rel.types.get(cols[i]));
                    for (int i = 0; i < cols.length; i++)
                        row[cols[i]] = values[i];
                    r.updateCount++;
                }
            }
        } else if (st instanceof CreateTable) {
            CreateTable q = (CreateTable) st;
            String owner = ownerOf(s, q.name);
            if (findTable(owner, nameOf(q.name)) != null)
                throw error(955, "name is already used by an existing object");
            Table t = new Table(owner, nameOf(q.name));
            for (String[] c : q.columns) {
                if (t.column(c[0]) >= 0)
                    throw error(957, "duplicate column name");
                t.columns.add(c[0]);
                t.types.add(c[1].toUpperCase(Locale.ROOT));
            }
            tables.add(t);
        } else if (st instanceof CreateIndex) {
            CreateIndex q = (CreateIndex) st;
            Index i = new Index();
            i.owner = ownerOf(s, q.name);
            i.name = nameOf(q.name);
            i.table = table(s, q.table);
            if (findIndex(i.owner, i.name) != null)
                throw error(955, "name is already used by an existing object");
            for (String c : q.columns)
                if (i.table.column(nameOf(c)) < 0)
                    throw invalidIdentifier(c);
            i.columns = q.columns;
            i.spatial = q.spatial;
            i.metadata = q.spatial;
            i.parameters = q.parameters;
            indexes.add(i);
        } else if (st instanceof Drop) {
            Drop q = (Drop) st;
            if (q.index) {
                Index i = findIndex(ownerOf(s, q.name), nameOf(q.name));
                if (i == null)
                    throw error(1418, "specified index does not exist");
                indexes.remove(i);
            } else {
                Table t = findTable(ownerOf(s, q.name), nameOf(q.name));
                if (t == null)
                    throw error(942, "table or view does not exist");
                tables.remove(t);
                indexes.removeIf(i -> i.table == t);
            }
        } else if (st instanceof Block) {
            Block b = (Block) st;
            for (String v : b.variables)
                x.variables.put(v, null);
            for (Stmt inner : b.body)
                run(inner, x);
        } else if (st instanceof Assign) {
            Assign a = (Assign) st;
            Object v = eval(a.value, null, x);
            if (a.param > 0)
                x.outs.put(a.param, v);
            else if (x.variables.containsKey(a.variable))
                x.variables.put(a.variable, v);
            else
                throw error(6550, "PLS-00201: identifier '" + a.variable + "' must be declared");
        } else if (st instanceof ProcCall) {
            ProcCall p = (ProcCall) st;
            List<Object> args = new ArrayList<>();
            for (Expr e : p.args)
                args.add(eval(e, null, x));
            procedure(s, routine(p.name), args);
        }
        return r;
    }

    private static SQLException invalidIdentifier(String name) {
        return error(904, "\"" + name + "\": invalid identifier");
    }

    private Env env(Rel rel, String alias) {
        Env env = new Env();
        env.names.add(new String[] {alias, rel.name, rel.owner + "." + rel.name});
        env.columns.add(rel.columns);
        env.types.add(rel.types);
        env.current = new Object[1][];
        return env;
    }

    private Result select(Select q, Exec x) throws SQLException {
        Env env = new Env();
        List<List<Object[]>> sources = new ArrayList<>();
        for (From f : q.from) {
            if (f.sub != null) {
                Result sub = select(f.sub, x);
                env.names.add(new String[] {f.alias, null, null});
                env.columns.add(sub.labels);
                env.types.add(sub.typeNames);
                sources.add(sub.rows);
            } else {
                Rel rel = relation(x.session, f.table);
                env.names.add(new String[] {f.alias, rel.name, rel.owner + "." + rel.name});
                env.columns.add(rel.columns);
                env.types.add(rel.types);
                sources.add(rel.rows());
            }
        }
        int n = sources.size();
        env.current = new Object[n][];
        // the rows of the joined sources that pass the WHERE clause
        List<Object[][]> matched = new ArrayList<>();
        int[] at = new int[n];
        boolean empty = false;
        for (List<Object[]> src : sources)
            empty |= src.isEmpty();
        while (!empty) {
            for (int i = 0; i < n; i++)
                env.current[i] = sources.get(i).get(at[i]);
            if (q.where == null || test(q.where, env, x))
                matched.add(env.current.clone());
            int k = n - 1;
            while (k >= 0 && ++at[k] == sources.get(k).size())
                at[k--] = 0;
            if (k < 0)
                break;
        }

        Result r = new Result();
        r.query = true;
        boolean aggregate = false;
        for (Item it : q.items) {
            if (it.expr == null) {
                for (int i = 0; i < n; i++) {
                    r.labels.addAll(env.columns.get(i));
                    r.typeNames.addAll(env.types.get(i));
                }
            } else {
                r.labels.add(it.label);
                aggregate |= it.expr instanceof Count;
                String type = null;
                if (it.expr instanceof Ref) {
                    int[] loc = locate(((Ref) it.expr).name, env);
                    if (loc != null)
                        type = env.types.get(loc[0]).get(loc[1]);
                } else if (it.expr instanceof Count) {
                    type = "NUMBER";
                }
                r.typeNames.add(type);
            }
        }
        if (aggregate) {
            Object[] row = new Object[r.labels.size()];
            int c = 0;
            for (Item it : q.items) {
                if (it.expr instanceof Count) {
                    Count cnt = (Count) it.expr;
                    long count = 0;
                    Map<Object, Boolean> seen = new HashMap<>();
                    for (Object[][] m : matched) {
                        env.current = m;
                        if (cnt.arg == null) {
                            count++;
                            continue;
                        }
                        Object v = eval(cnt.arg, env, x);
                        if (v != null && (!cnt.distinct || seen.put(key(v), Boolean.TRUE) == null))
                            count++;
                    }
                    row[c++] = BigDecimal.valueOf(count);
                } else {
                    // A plain item beside COUNT takes its value from the first matched row, or
                    // null when none matched, where Oracle rejects such a query without GROUP BY
                    // (ORA-00937).
                    if (!matched.isEmpty())
                        env.current = matched.get(0);
                    row[c++] = matched.isEmpty() ? null : eval(it.expr, env, x);
                }
            }
            r.rows.add(row);
        } else {
            for (Object[][] m : matched) {
                env.current = m;
                List<Object> row = new ArrayList<>();
                for (Item it : q.items) {
                    if (it.expr == null) {
                        for (Object[] part : m)
                            row.addAll(Arrays.asList(part));
                    } else {
                        row.add(eval(it.expr, env, x));
                    }
                }
                r.rows.add(row.toArray());
            }
        }
        for (int i = 0; i < r.typeNames.size(); i++) {
            if (r.typeNames.get(i) == null) {
                Object v = r.rows.isEmpty() ? null : r.rows.get(0)[i];
                r.typeNames.set(i, v instanceof BigDecimal ? "NUMBER"
                                : v instanceof SdoObject ? ((SdoObject) v).type
                                : v instanceof SdoArray ? ((SdoArray) v).type : "VARCHAR2");
            }
        }
        if (q.distinct) {
            Map<List<Object>, Object[]> distinct = new LinkedHashMap<>();
            for (Object[] row : r.rows) {
                List<Object> k = new ArrayList<>();
                for (Object v : row)
                    k.add(key(v));
                distinct.putIfAbsent(k, row);
            }
            r.rows.clear();
            r.rows.addAll(distinct.values());
        }
        if (!q.orderBy.isEmpty()) {
            final int[] keys = new int[q.orderBy.size()];
            for (int i = 0; i < keys.length; i++) {
                Object o = q.orderBy.get(i);
                keys[i] = o instanceof Integer ? (Integer) o - 1 : indexOfLabel(r.labels, (String) o);
                if (keys[i] < 0 || keys[i] >= r.labels.size())
                    throw error(1785, "ORDER BY item must be the number of a SELECT-list expression");
            }
            r.rows.sort(new Comparator<Object[]>() {
                public int compare(Object[] a, Object[] b) {
                    for (int k : keys) {
                        int c = order(a[k], b[k]);
                        if (c != 0)
                            return c;
                    }
                    return 0;
                }
            });
        }
        return r;
    }

    private static int indexOfLabel(List<String> labels, String label) {
        for (int i = 0; i < labels.size(); i++)
            if (labels.get(i).equalsIgnoreCase(label))
                return i;
        return -1;
    }

    /** Ascending order, nulls last. */
    private static int order(Object a, Object b) {
        if (a == null || b == null)
            return a == null ? (b == null ? 0 : 1) : -1;
        Integer c = compare(a, b);
        return c == null ? 0 : c;
    }

    private static Object key(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v;
    }

    /** The {source, column} of a column name, qualified or not, or null. */
    private static int[] locate(String name, Env env) {
        if (env == null)
            return null;
        int dot = name.lastIndexOf('.');
        String qualifier = dot < 0 ? null : name.substring(0, dot);
        String column = name.substring(dot + 1);
        for (int i = 0; i < env.names.size(); i++) {
            String[] names = env.names.get(i);
            if (qualifier != null && !qualifier.equals(names[0]) && !qualifier.equals(names[1])
                && !qualifier.equals(names[2]))
                continue;
            List<String> cols = env.columns.get(i);
            for (int c = 0; c < cols.size(); c++)
                if (cols.get(c).equalsIgnoreCase(column))
                    return new int[] {i, c};
        }
        return null;
    }

    private boolean test(Cond c, Env env, Exec x) throws SQLException {
        if (c instanceof Logic) {
            Logic l = (Logic) c;
            boolean left = test(l.left, env, x);
            if (l.and)
                return left && test(l.right, env, x);
            return left || test(l.right, env, x);
        }
        if (c instanceof Not)
            return !test(((Not) c).arg, env, x);
        Cmp cmp = (Cmp) c;
        Object a = eval(cmp.left, env, x);
        if (cmp.op.equals("ISNULL"))
            return a == null;
        Object b = eval(cmp.right, env, x);
        if (a == null || b == null)
            return false;
        if (cmp.op.equals("LIKE"))
            return like(a.toString(), b.toString());
        Integer r = compare(a, b);
        if (r == null)
            return false;
        switch (cmp.op) {
        case "=":
            return r == 0;
        case "<>":
            return r != 0;
        case "<":
            return r < 0;
        case ">":
            return r > 0;
        case "<=":
            return r <= 0;
        default:
            return r >= 0;
        }
    }

    private static boolean like(String value, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%')
                re.append(".*");
            else if (ch == '_')
                re.append('.');
            else
                re.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    private static Integer compare(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal)
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                BigDecimal x = a instanceof BigDecimal ? (BigDecimal) a : new BigDecimal(a.toString().trim());
                BigDecimal y = b instanceof BigDecimal ? (BigDecimal) b : new BigDecimal(b.toString().trim());
                return x.compareTo(y);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        if (a instanceof String && b instanceof String)
            return ((String) a).compareTo((String) b);
        return a.equals(b) ? 0 : null;
    }

    private Object eval(Expr e, Env env, Exec x) throws SQLException {
        if (e instanceof Lit)
            return ((Lit) e).value;
        if (e instanceof Param) {
            int i = ((Param) e).index;
            if (x.params == null || !x.params.containsKey(i))
                throw error(1008, "not all variables bound");
            return x.params.get(i);
        }
        if (e instanceof Neg) {
            Object v = eval(((Neg) e).arg, env, x);
            if (v == null)
                return null;
            if (!(v instanceof BigDecimal))
                throw error(1722, "invalid number");
            return ((BigDecimal) v).negate();
        }
        if (e instanceof Ref) {
            String name = ((Ref) e).name;
            int[] loc = locate(name, env);
            if (loc != null)
                return env.current[loc[0]][loc[1]];
            if (x.variables.containsKey(name))
                return x.variables.get(name);
            throw invalidIdentifier(name);
        }
        if (e instanceof Count)
            throw error(934, "group function is not allowed here");
        Call c = (Call) e;
        List<Object> args = new ArrayList<>();
        for (Expr a : c.args)
            args.add(eval(a, env, x));
        return function(x.session, routine(c.name), args);
    }

    private static String routine(String name) {
        String n = name.toUpperCase(Locale.ROOT);
        return n.startsWith("MDSYS.") ? n.substring(6) : n;
    }

    private static void arity(String name, List<Object> args, int n) throws SQLException {
        if (args.size() != n)
            throw error(6553, "PLS-306: wrong number or types of arguments in call to '" + name + "'");
    }

    private Object function(Session s, String name, List<Object> args) throws SQLException {
        switch (name) {
        case "SDO_GEOMETRY":
            arity(name, args, 5);
            return new SdoObject("MDSYS.SDO_GEOMETRY", args.toArray());
        case "SDO_POINT_TYPE":
            arity(name, args, 3);
            return new SdoObject("MDSYS.SDO_POINT_TYPE", args.toArray());
        case "SDO_DIM_ELEMENT":
            arity(name, args, 4);
            return new SdoObject("MDSYS.SDO_DIM_ELEMENT", args.toArray());
        case "SDO_ELEM_INFO_ARRAY":
        case "SDO_ORDINATE_ARRAY":
        case "SDO_DIM_ARRAY":
            return new SdoArray("MDSYS." + name, args.toArray());
        case "SDO_FILTER":
        case "SDO_RELATE":
            arity(name, args, 3);
            // SDO_FILTER and SDO_RELATE both give this bounding-box test and ignore the third
            // argument, unlike Oracle, where SDO_RELATE tests the relation its mask names against
            // the exact geometries.
            return filter(args.get(0), args.get(1)) ? "TRUE" : "FALSE";
        case "SDO_TUNE.EXTENT_OF": {
            arity(name, args, 2);
            Table t = table(s, String.valueOf(args.get(0)).toUpperCase(Locale.ROOT));
            int c = t.column(String.valueOf(args.get(1)));
            if (c < 0)
                throw invalidIdentifier(String.valueOf(args.get(1)));
            double[] box = null;
            for (Object[] row : t.data)
                box = union(box, bbox(row[c]));
            if (box == null)
                return null;
            return new SdoObject("MDSYS.SDO_GEOMETRY", new Object[] {
                    BigDecimal.valueOf(2003), null, null,
                    new SdoArray("MDSYS.SDO_ELEM_INFO_ARRAY", new Object[] {BigDecimal.ONE,
                                                                           BigDecimal.valueOf(1003),
                                                                           BigDecimal.valueOf(3)}),
                    new SdoArray("MDSYS.SDO_ORDINATE_ARRAY", numbers(box[0], box[1], box[2], box[3]))});
        }
        case "SDO_ADMIN.SDO_CODE_SIZE": {
            arity(name, args, 1);
            int level = layerLevel(s, args.get(0));
            return BigDecimal.valueOf(Math.max(1, (2 * level + 7) / 8));
        }
        case "SDO_GEOM.INIT_ELEMENT": {
            arity(name, args, 2);
            Table g = layerTable(s, args.get(0), "_SDOGEOM");
            int gid = g.column("SDO_GID"), eseq = g.column("SDO_ESEQ");
            BigDecimal next = BigDecimal.ZERO;
            for (Object[] row : g.data)
                if (compare(row[gid], args.get(1)) != null && compare(row[gid], args.get(1)) == 0
                    && ((BigDecimal) row[eseq]).compareTo(next) >= 0)
                    next = ((BigDecimal) row[eseq]).add(BigDecimal.ONE);
            return next;
        }
        case "SDO_TUNE.ESTIMATE_TILING_LEVEL": {
            arity(name, args, 3);
            layerTable(s, args.get(0), "_SDOGEOM");
            double maxTiles = args.get(1) instanceof BigDecimal ? ((BigDecimal) args.get(1)).doubleValue() : 1;
            // The level depends only on the tile count: it is the largest level whose 4^level
            // tiles fit (100 tiles give 3, as 64 fits and 256 does not). The layer's data and the
            // third argument are ignored, unlike Oracle, which estimates from the layer's extent.
            int level = 0;
            while (Math.pow(4, level + 1) <= maxTiles)
                level++;
            return BigDecimal.valueOf(level);
        }
        default:
            throw error(904, "\"" + name + "\": invalid identifier");
        }
    }

    private void procedure(Session s, String name, List<Object> args) throws SQLException {
        switch (name) {
        case "SDO_GEOM.ADD_NODES": {
            if (args.size() < 4)
                arity(name, args, 4);
            Table g = layerTable(s, args.get(0), "_SDOGEOM");
            int gid = g.column("SDO_GID"), eseq = g.column("SDO_ESEQ");
            int etype = g.column("SDO_ETYPE"), seq = g.column("SDO_SEQ");
            int pairs = 0;
            while (g.column("SDO_X" + (pairs + 1)) >= 0)
                pairs++;
            // the ordinates up to the first NULL
            List<Object> ords = new ArrayList<>();
            for (int i = 4; i + 1 < args.size() && args.get(i) != null && args.get(i + 1) != null; i += 2) {
                ords.add(args.get(i));
                ords.add(args.get(i + 1));
            }
            BigDecimal nextSeq = BigDecimal.ZERO;
            for (Object[] row : g.data)
                if (order(row[gid], args.get(1)) == 0 && order(row[eseq], args.get(2)) == 0
                    && ((BigDecimal) row[seq]).compareTo(nextSeq) >= 0)
                    nextSeq = ((BigDecimal) row[seq]).add(BigDecimal.ONE);
            for (int start = 0; start < ords.size(); start += 2 * pairs) {
                Object[] row = new Object[g.columns.size()];
                row[gid] = store(args.get(1), "NUMBER");
                row[eseq] = store(args.get(2), "NUMBER");
                row[etype] = store(args.get(3), "NUMBER");
                row[seq] = nextSeq;
                nextSeq = nextSeq.add(BigDecimal.ONE);
                for (int p = 0; p < pairs && start + 2 * p < ords.size(); p++) {
                    row[g.column("SDO_X" + (p + 1))] = store(ords.get(start + 2 * p), "NUMBER");
                    row[g.column("SDO_Y" + (p + 1))] = store(ords.get(start + 2 * p + 1), "NUMBER");
                }
                g.data.add(row);
            }
            return;
        }
        case "SDO_ADMIN.POPULATE_INDEX": {
            arity(name, args, 1);
            populateIndex(s, args.get(0));
            return;
        }
        default:
            throw error(6550, "PLS-00201: identifier '" + name + "' must be declared");
        }
    }

    private int layerLevel(Session s, Object layer) throws SQLException {
        Table l = layerTable(s, layer, "_SDOLAYER");
        if (l.data.isEmpty())
            throw error(13000, "no level found in " + l.name);
        Object level = l.data.get(0)[l.column("SDO_LEVEL")];
        return level == null ? 0 : ((BigDecimal) level).intValue();
    }

    /**
     * Fills the _SDOINDEX table of a relational layer with, for each geometry, the codes of the
     * tiles of the layer's level that its bounding box covers. The tiles divide the extent of
     * _SDODIM into 2^level columns and rows; a code interleaves the bits of the column and of the
     * row counted from the bottom, x first, is padded with zero bits to whole bytes and written
     * in hexadecimal.
     */
    private void populateIndex(Session s, Object layer) throws SQLException {
        int level = layerLevel(s, layer);
        Table dims = layerTable(s, layer, "_SDODIM");
        Table geom = layerTable(s, layer, "_SDOGEOM");
        Table index = layerTable(s, layer, "_SDOINDEX");
        double[] lb = new double[2], ub = new double[2];
        int found = 0;
        for (Object[] row : dims.data) {
            int d = ((BigDecimal) row[dims.column("SDO_DIMNUM")]).intValue();
            if (d == 1 || d == 2) {
                double a = ((BigDecimal) row[dims.column("SDO_LB")]).doubleValue();
                double b = ((BigDecimal) row[dims.column("SDO_UB")]).doubleValue();
                lb[d - 1] = Math.min(a, b);
                ub[d - 1] = Math.max(a, b);
                found++;
            }
        }
        if (found < 2)
            throw error(13000, "dimension information missing in " + dims.name);
        Map<BigDecimal, double[]> boxes = new LinkedHashMap<>();
        int gid = geom.column("SDO_GID");
        for (Object[] row : geom.data) {
            BigDecimal id = (BigDecimal) row[gid];
            for (int p = 1; geom.column("SDO_X" + p) >= 0; p++) {
                Object px = row[geom.column("SDO_X" + p)], py = row[geom.column("SDO_Y" + p)];
                if (px == null || py == null)
                    break;
                boxes.put(id, union(boxes.get(id), point(((BigDecimal) px).doubleValue(),
                                                          ((BigDecimal) py).doubleValue())));
            }
        }
        index.data.clear();
        int n = 1 << level;
        for (Map.Entry<BigDecimal, double[]> e : boxes.entrySet()) {
            double[] b = e.getValue();
            // Each geometry gets every tile its bounding box touches, unlike Oracle, which tiles
            // the geometry itself.
            int c0 = cell(b[0], lb[0], ub[0], n), c1 = cell(b[2], lb[0], ub[0], n);
            int r0 = cell(b[1], lb[1], ub[1], n), r1 = cell(b[3], lb[1], ub[1], n);
            for (int c = c0; c <= c1; c++) {
                for (int r = r0; r <= r1; r++) {
                    String code = tileCode(c, r, level);
                    Object[] row = new Object[index.columns.size()];
                    row[index.column("SDO_GID")] = e.getKey();
                    for (String col : new String[] {"SDO_CODE", "SDO_GROUPCODE", "SDO_MAXCODE"})
                        if (index.column(col) >= 0)
                            row[index.column(col)] = code;
                    index.data.add(row);
                }
            }
        }
    }

    private static int cell(double v, double lb, double ub, int n) {
        if (ub <= lb)
            return 0;
        int c = (int) Math.floor((v - lb) / (ub - lb) * n);
        return Math.max(0, Math.min(n - 1, c));
    }

    static String tileCode(int column, int row, int level) {
        StringBuilder bits = new StringBuilder();
        for (int b = level - 1; b >= 0; b--)
            bits.append((column >> b) & 1).append((row >> b) & 1);
        while (bits.length() % 8 != 0)
            bits.append("00");
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 4)
            hex.append(Integer.toHexString(Integer.parseInt(bits.substring(i, i + 4), 2)));
        return hex.toString().toUpperCase(Locale.ROOT);
    }

    // ---- geometry

    private static Object[] numbers(double... values) {
        Object[] r = new Object[values.length];
        for (int i = 0; i < values.length; i++)
            r[i] = BigDecimal.valueOf(values[i]);
        return r;
    }

    private static double[] point(double x, double y) {
        return new double[] {x, y, x, y};
    }

    private static double[] union(double[] a, double[] b) {
        if (a == null)
            return b;
        if (b == null)
            return a;
        return new double[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    private static int dimensions(SdoObject g) {
        Object t = g.attributes[0];
        int gtype = t instanceof BigDecimal ? ((BigDecimal) t).intValue() : 0;
        int dims = gtype >= 1000 ? gtype / 1000 : 2;
        return dims < 2 ? 2 : dims;
    }

    private static double[] box(Object[] ords, int from, int to, int dims) {
        double[] box = null;
        for (int i = from; i + 1 < to; i += dims)
            if (ords[i] instanceof BigDecimal && ords[i + 1] instanceof BigDecimal)
                box = union(box, point(((BigDecimal) ords[i]).doubleValue(), ((BigDecimal) ords[i + 1]).doubleValue()));
        return box;
    }

    /** The bounding box {minx, miny, maxx, maxy} of an SDO_GEOMETRY, or null. */
    static double[] bbox(Object value) {
        if (!(value instanceof SdoObject))
            return null;
        SdoObject g = (SdoObject) value;
        double[] box = null;
        if (g.attributes[2] instanceof SdoObject) {
            Object[] p = ((SdoObject) g.attributes[2]).attributes;
            if (p[0] instanceof BigDecimal && p[1] instanceof BigDecimal)
                box = point(((BigDecimal) p[0]).doubleValue(), ((BigDecimal) p[1]).doubleValue());
        }
        if (g.attributes[4] instanceof SdoArray) {
            Object[] ords = ((SdoArray) g.attributes[4]).elements;
            box = union(box, box(ords, 0, ords.length, dimensions(g)));
        }
        return box;
    }

    /** SDO_FILTER: the bounding box of the geometry meets that of one element of the window. */
    private static boolean filter(Object geometry, Object window) throws SQLException {
        double[] g = bbox(geometry);
        if (g == null)
            return false;
        if (!(window instanceof SdoObject))
            throw error(13226, "interface not supported without a spatial index");
        SdoObject w = (SdoObject) window;
        List<double[]> boxes = new ArrayList<>();
        if (w.attributes[3] instanceof SdoArray && w.attributes[4] instanceof SdoArray) {
            Object[] info = ((SdoArray) w.attributes[3]).elements;
            Object[] ords = ((SdoArray) w.attributes[4]).elements;
            for (int i = 0; i + 2 < info.length; i += 3) {
                int from = ((BigDecimal) info[i]).intValue() - 1;
                int to = i + 3 < info.length ? ((BigDecimal) info[i + 3]).intValue() - 1 : ords.length;
                boxes.add(box(ords, from, Math.min(to, ords.length), dimensions(w)));
            }
        } else {
            boxes.add(bbox(w));
        }
        for (double[] b : boxes)
            if (b != null && g[0] <= b[2] && b[0] <= g[2] && g[1] <= b[3] && b[1] <= g[3])
                return true;
        return false;
    }

    // ---- values

    /** The value stored in a column of the given type. */
    static Object store(Object v, String type) throws SQLException {
        if (v == null)
            return null;
        String t = type == null ? "" : type.toUpperCase(Locale.ROOT);
        if (t.equals("NUMBER") || t.equals("INTEGER") || t.equals("INT") || t.equals("SMALLINT")
            || t.equals("FLOAT") || t.equals("DECIMAL") || t.equals("NUMERIC") || t.equals("REAL")) {
            BigDecimal d;
            if (v instanceof BigDecimal) {
                d = (BigDecimal) v;
            } else {
                try {
                    d = new BigDecimal(v.toString().trim());
                } catch (NumberFormatException e) {
                    throw error(1722, "invalid number");
                }
            }
            if (t.equals("INTEGER") || t.equals("INT") || t.equals("SMALLINT"))
                d = d.setScale(0, RoundingMode.HALF_UP);
            return d;
        }
        if (t.endsWith("CHAR2") || t.endsWith("CHAR")) {
            if (v instanceof SdoObject || v instanceof SdoArray)
                throw error(932, "inconsistent datatypes");
            String sv = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            return sv.isEmpty() ? null : sv;
        }
        if (t.equals("RAW"))
            return v.toString().toUpperCase(Locale.ROOT);
        if (t.endsWith("SDO_GEOMETRY") || t.endsWith("_ARRAY") || t.endsWith("_TYPE") || t.endsWith("_ELEMENT")) {
            String vt = v instanceof SdoObject ? ((SdoObject) v).type : v instanceof SdoArray ? ((SdoArray) v).type : "";
            if (!vt.endsWith(nameOf(t)))
                throw error(932, "inconsistent datatypes: expected " + t);
        }
        return v;
    }

    /** The java.sql.Types code of a column type name. */
    static int sqlType(String type) {
        String t = type == null ? "" : type.toUpperCase(Locale.ROOT);
        switch (t) {
        case "NUMBER":
        case "INTEGER":
        case "INT":
        case "SMALLINT":
        case "DECIMAL":
        case "NUMERIC":
            return Types.NUMERIC;
        case "FLOAT":
        case "REAL":
            return Types.FLOAT;
        case "VARCHAR2":
        case "VARCHAR":
        case "NVARCHAR2":
            return Types.VARCHAR;
        case "CHAR":
        case "NCHAR":
            return Types.CHAR;
        case "RAW":
            return Types.VARBINARY;
        default:
            if (t.endsWith("_ARRAY"))
                return Types.ARRAY;
            if (t.startsWith("MDSYS.") || t.startsWith("SDO_"))
                return Types.STRUCT;
            return Types.OTHER;
        }
    }
}
