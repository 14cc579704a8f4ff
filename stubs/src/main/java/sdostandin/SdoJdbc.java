/*
 * Part of the in-memory Oracle Spatial stand-in (see SdoDriver): the JDBC objects, made as
 * java.lang.reflect.Proxy instances of Connection, Statement, PreparedStatement,
 * CallableStatement, ResultSet, ResultSetMetaData, DatabaseMetaData, Struct and Array. They answer
 * the methods the maps library calls; any other method throws SQLFeatureNotSupportedException.
 * Object values (SDO_GEOMETRY...) come out as java.sql.Struct, varrays as java.sql.Array, numbers
 * as BigDecimal. The database metadata names no Oracle driver, so the readers take their generic
 * java.sql path.
 */
package sdostandin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import sdostandin.SdoDatabase.Result;
import sdostandin.SdoDatabase.SdoArray;
import sdostandin.SdoDatabase.SdoObject;
import sdostandin.SdoDatabase.Session;

final class SdoJdbc {

    private SdoJdbc() {
    }

    static final String PRODUCT_VERSION = "SDO stand-in Release 10.2.0.1.0 - in-memory spatial database";

    static Connection connection(Session session) {
        ConnectionHandler h = new ConnectionHandler(session);
        h.self = proxy(Connection.class, h);
        return h.self;
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(SdoJdbc.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static SQLException driverError(int code, String message) {
        return new SQLException(message, "99999", code);
    }

    /** Dispatches the Object and Wrapper methods, and refuses the methods a handler lacks. */
    private abstract static class Handler implements InvocationHandler {
        static final Object UNSUPPORTED = new Object();

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            Object[] a = args == null ? new Object[0] : args;
            switch (m.getName()) {
            case "equals":
                return proxy == a[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return describe();
            case "unwrap":
                if (((Class<?>) a[0]).isInstance(proxy))
                    return proxy;
                throw driverError(17001, "not a wrapper for " + a[0]);
            case "isWrapperFor":
                return ((Class<?>) a[0]).isInstance(proxy);
            default:
            }
            Object r = handle(proxy, m.getName(), a);
            if (r == UNSUPPORTED)
                throw new SQLFeatureNotSupportedException(m.getName() + " is not supported by the SDO stand-in");
            return r;
        }

        String describe() {
            return getClass().getSimpleName();
        }

        abstract Object handle(Object proxy, String name, Object[] a) throws SQLException;
    }

    // ---- values

    /** A value going out to the caller. */
    static Object out(Object v) {
        if (v instanceof SdoObject)
            return proxy(Struct.class, new StructHandler((SdoObject) v));
        if (v instanceof SdoArray)
            return proxy(Array.class, new ArrayHandler((SdoArray) v));
        return v;
    }

    /** A value coming in from the caller. */
    static Object in(Object v) throws SQLException {
        if (v == null || v instanceof BigDecimal || v instanceof String || v instanceof SdoObject
            || v instanceof SdoArray)
            return v;
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw SdoDatabase.error(1722, "invalid number");
            return BigDecimal.valueOf(d);
        }
        if (v instanceof BigInteger)
            return new BigDecimal((BigInteger) v);
        if (v instanceof Number)
            return BigDecimal.valueOf(((Number) v).longValue());
        if (v instanceof Boolean)
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        if (v instanceof Character)
            return v.toString();
        if (Proxy.isProxyClass(v.getClass())) {
            InvocationHandler h = Proxy.getInvocationHandler(v);
            if (h instanceof StructHandler)
                return ((StructHandler) h).value;
            if (h instanceof ArrayHandler)
                return ((ArrayHandler) h).value;
        }
        if (v instanceof Struct) {
            Struct s = (Struct) v;
            Object[] attributes = s.getAttributes();
            Object[] values = new Object[attributes.length];
            for (int i = 0; i < values.length; i++)
                values[i] = in(attributes[i]);
            return new SdoObject(s.getSQLTypeName(), values);
        }
        if (v instanceof Array) {
            Array arr = (Array) v;
            Object content = arr.getArray();
            int n = java.lang.reflect.Array.getLength(content);
            Object[] values = new Object[n];
            for (int i = 0; i < n; i++)
                values[i] = in(java.lang.reflect.Array.get(content, i));
            String type;
            try {
                type = (String) arr.getClass().getMethod("getSQLTypeName").invoke(arr);
            } catch (ReflectiveOperationException e) {
                type = n > 0 && values[0] instanceof SdoObject ? "MDSYS.SDO_DIM_ARRAY" : "MDSYS.SDO_ORDINATE_ARRAY";
            }
            return new SdoArray(type, values);
        }
        throw driverError(17004, "Invalid column type: " + v.getClass().getName());
    }

    static final class StructHandler extends Handler {
        final SdoObject value;

        StructHandler(SdoObject value) {
            this.value = value;
        }

        @Override
        Object handle(Object proxy, String name, Object[] a) {
            switch (name) {
            case "getSQLTypeName":
                return value.type;
            // A type map passed to getAttributes is ignored and the attributes come back unmapped,
            // unlike the java.sql.Struct contract, which maps them through it.
            case "getAttributes": {
                Object[] r = new Object[value.attributes.length];
                for (int i = 0; i < r.length; i++)
                    r[i] = out(value.attributes[i]);
                return r;
            }
            default:
                return UNSUPPORTED;
            }
        }

        @Override
        String describe() {
            return value.type;
        }
    }

    static final class ArrayHandler extends Handler {
        final SdoArray value;

        ArrayHandler(SdoArray value) {
            this.value = value;
        }

        private boolean numeric() {
            for (Object o : value.elements)
                if (o != null && !(o instanceof BigDecimal))
                    return false;
            return true;
        }

        @Override
        Object handle(Object proxy, String name, Object[] a) {
            switch (name) {
            case "getBaseTypeName":
                return numeric() ? "NUMBER" : "MDSYS.SDO_DIM_ELEMENT";
            case "getBaseType":
                return numeric() ? Types.NUMERIC : Types.STRUCT;
            case "getArray": {
                int from = 0, count = value.elements.length;
                if (a.length >= 2) {
                    from = (int) ((Long) a[0] - 1);
                    count = Math.min((Integer) a[1], value.elements.length - from);
                }
                Object[] r = numeric() ? new BigDecimal[count] : new Object[count];
                for (int i = 0; i < count; i++)
                    r[i] = out(value.elements[from + i]);
                return r;
            }
            case "free":
                return null;
            default:
                return UNSUPPORTED;
            }
        }

        @Override
        String describe() {
            return value.type;
        }
    }

    // ---- connection

    static final class ConnectionHandler extends Handler {
        final Session session;
        boolean closed;
        boolean autoCommit = true;
        Connection self;

        ConnectionHandler(Session session) {
            this.session = session;
        }

        void check() throws SQLException {
            if (closed)
                throw driverError(17008, "Closed Connection");
        }

        private Object statement(Class<? extends Statement> type, String sql) {
            StatementHandler h = new StatementHandler(this, sql);
            h.self = proxy(type, h);
            return h.self;
        }

        @Override
        Object handle(Object proxy, String name, Object[] a) throws SQLException {
            switch (name) {
            case "isClosed":
                return closed;
            case "close":
                closed = true;
                return null;
            case "isValid":
                return !closed;
            default:
            }
            check();
            switch (name) {
            case "createStatement":
                return statement(Statement.class, null);
            case "prepareStatement":
                return statement(PreparedStatement.class, (String) a[0]);
            case "prepareCall":
                return statement(CallableStatement.class, (String) a[0]);
            case "getMetaData":
                return proxy(DatabaseMetaData.class, new MetaDataHandler(this));
            case "setAutoCommit":
                autoCommit = (Boolean) a[0];
                return null;
            case "getAutoCommit":
                return autoCommit;
            // Commit and rollback do nothing here, and setReadOnly and setTransactionIsolation
            // ignore their argument, so the isolation level always reads READ_COMMITTED; with
            // Oracle, rollback undoes uncommitted changes and SERIALIZABLE can be set.
            case "commit":
            case "rollback":
            case "clearWarnings":
            case "setReadOnly":
            case "setTransactionIsolation":
                return null;
            case "getWarnings":
                return null;
            case "isReadOnly":
                return false;
            case "getTransactionIsolation":
                return Connection.TRANSACTION_READ_COMMITTED;
            case "getSchema":
                return session.user;
            case "getCatalog":
                return null;
            // The text comes back unchanged, and setEscapeProcessing is ignored too, so JDBC
            // escape syntax is never rewritten here, unlike Oracle's driver, which translates it
            // by default.
            case "nativeSQL":
                return a[0];
            default:
                return UNSUPPORTED;
            }
        }

        @Override
        String describe() {
            return "SDO stand-in connection to " + session.url + " as " + session.user;
        }
    }

    static final class MetaDataHandler extends Handler {
        final ConnectionHandler connection;

        MetaDataHandler(ConnectionHandler connection) {
            this.connection = connection;
        }

        @Override
        Object handle(Object proxy, String name, Object[] a) {
            switch (name) {
            case "getDatabaseProductName":
                return "SDO stand-in";
            case "getDatabaseProductVersion":
                return PRODUCT_VERSION;
            case "getDatabaseMajorVersion":
                return 10;
            case "getDatabaseMinorVersion":
                return 2;
            case "getDriverName":
                return "sdostandin in-memory JDBC driver";
            case "getDriverVersion":
                return "1.0.0";
            case "getDriverMajorVersion":
                return 1;
            case "getDriverMinorVersion":
                return 0;
            case "getJDBCMajorVersion":
                return 4;
            case "getJDBCMinorVersion":
                return 2;
            case "getURL":
                return connection.session.url;
            case "getUserName":
                return connection.session.user;
            case "getConnection":
                return connection.self;
            default:
                return UNSUPPORTED;
            }
        }
    }

    // ---- statements

    static final class StatementHandler extends Handler {
        final ConnectionHandler connection;
        final String sql;
        final Map<Integer, Object> params = new HashMap<>();
        final Map<Integer, Object> outs = new HashMap<>();
        ResultSet current;
        int updateCount = -1;
        boolean closed;
        boolean wasNull;
        int fetchSize = 10;
        Object self;

        StatementHandler(ConnectionHandler connection, String sql) {
            this.connection = connection;
            this.sql = sql;
        }

        private Result run(String text, Map<Integer, Object> bound) throws SQLException {
            if (closed)
                throw driverError(17009, "Closed Statement");
            connection.check();
            closeCurrent();
            outs.clear();
            Result r = connection.session.db.execute(connection.session, text, bound, outs);
            if (r.query) {
                current = proxy(ResultSet.class, new ResultSetHandler(this, r));
                updateCount = -1;
            } else {
                updateCount = r.updateCount;
            }
            return r;
        }

        private void closeCurrent() throws SQLException {
            if (current != null)
                current.close();
            current = null;
        }

        private Result run(Object[] a) throws SQLException {
            if (a.length > 0)
                return run((String) a[0], null);
            if (sql == null)
                throw driverError(17104, "SQL statement to execute cannot be empty or null");
            return run(sql, new HashMap<>(params));
        }

        private Object outValue(Object key) throws SQLException {
            int index = (Integer) key;
            if (!outs.containsKey(index))
                throw driverError(17041, "Missing IN or OUT parameter at index:: " + index);
            Object v = outs.get(index);
            wasNull = v == null;
            return v;
        }

        @Override
        Object handle(Object proxy, String name, Object[] a) throws SQLException {
            switch (name) {
            case "close":
                closeCurrent();
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "executeQuery": {
                Result r = run(a);
                if (current == null)
                    current = proxy(ResultSet.class, new ResultSetHandler(this, r));
                return current;
            }
            case "execute":
                return run(a).query;
            case "executeUpdate":
                run(a);
                return Math.max(updateCount, 0);
            case "getResultSet":
                return current;
            case "getUpdateCount":
                return current != null ? -1 : updateCount;
            case "getMoreResults":
                closeCurrent();
                updateCount = -1;
                return false;
            case "getConnection":
                return connection.self;
            case "setFetchSize":
                fetchSize = (Integer) a[0];
                return null;
            case "getFetchSize":
                return fetchSize;
            // setMaxRows, setQueryTimeout and cancel have no effect here: every row is returned,
            // getMaxRows and getQueryTimeout stay 0, and no statement is stopped, unlike a driver
            // that honours them.
            case "setMaxRows":
            case "setQueryTimeout":
            case "setEscapeProcessing":
            case "clearWarnings":
            case "cancel":
            case "getWarnings":
                return null;
            case "getMaxRows":
            case "getQueryTimeout":
                return 0;
            case "clearParameters":
                params.clear();
                return null;
            // Registration is ignored, so a getter by index reads whatever the last execution
            // stored in outs; Oracle refuses to run a call whose OUT parameters were not
            // registered.
            case "registerOutParameter":
                return null;
            case "setNull":
                params.put((Integer) a[0], null);
                return null;
            case "setInt":
            case "setLong":
            case "setShort":
            case "setByte":
            case "setDouble":
            case "setFloat":
            case "setBigDecimal":
            case "setString":
            case "setBoolean":
            case "setObject":
            case "setArray":
                params.put((Integer) a[0], in(a[1]));
                return null;
            case "wasNull":
                return wasNull;
            default:
            }
            if (name.startsWith("get") && a.length == 1 && a[0] instanceof Integer) {
                Object v = outValue(a[0]);
                return convert(v, name.substring(3));
            }
            return UNSUPPORTED;
        }

        @Override
        String describe() {
            return "SDO stand-in statement" + (sql == null ? "" : ": " + sql);
        }
    }

    /** Converts a stored value for a getXxx method; Xxx is the given type name. */
    static Object convert(Object v, String type) throws SQLException {
        try {
            switch (type) {
            case "Object":
                return out(v);
            case "String":
                if (v == null)
                    return null;
                if (v instanceof BigDecimal)
                    return ((BigDecimal) v).stripTrailingZeros().toPlainString();
                return v.toString();
            case "BigDecimal":
                return v == null ? null : number(v);
            case "Int":
                return v == null ? 0 : number(v).intValue();
            case "Long":
                return v == null ? 0L : number(v).longValue();
            case "Short":
                return v == null ? (short) 0 : number(v).shortValue();
            case "Byte":
                return v == null ? (byte) 0 : number(v).byteValue();
            case "Double":
                return v == null ? 0.0 : number(v).doubleValue();
            case "Float":
                return v == null ? 0.0f : number(v).floatValue();
            case "Boolean":
                return v != null && number(v).signum() != 0;
            case "Array":
            case "Struct":
                return out(v);
            default:
                throw new SQLFeatureNotSupportedException("get" + type + " is not supported by the SDO stand-in");
            }
        } catch (NumberFormatException | ClassCastException e) {
            throw driverError(17059, "Fail to convert to internal representation");
        }
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal)
            return (BigDecimal) v;
        return new BigDecimal(v.toString().trim());
    }

    // ---- result sets

    static final class ResultSetHandler extends Handler {
        final StatementHandler statement;
        final Result result;
        int cursor = -1;
        boolean closed;
        boolean wasNull;
        int fetchSize = 10;

        ResultSetHandler(StatementHandler statement, Result result) {
            this.statement = statement;
            this.result = result;
        }

        int column(Object key) throws SQLException {
            if (key instanceof Integer) {
                int i = (Integer) key;
                if (i < 1 || i > result.labels.size())
                    throw driverError(17003, "Invalid column index");
                return i - 1;
            }
            String label = (String) key;
            for (int i = 0; i < result.labels.size(); i++)
                if (result.labels.get(i).equalsIgnoreCase(label))
                    return i;
            throw driverError(17006, "Invalid column name");
        }

        @Override
        Object handle(Object proxy, String name, Object[] a) throws SQLException {
            switch (name) {
            case "close":
                closed = true;
                return null;
            case "isClosed":
                return closed;
            case "getMetaData":
                return proxy(ResultSetMetaData.class, new ResultSetMetaDataHandler(result));
            case "getStatement":
                return statement.self;
            case "findColumn":
                return column(a[0]) + 1;
            case "setFetchSize":
                fetchSize = (Integer) a[0];
                return null;
            case "getFetchSize":
                return fetchSize;
            case "getType":
                return ResultSet.TYPE_FORWARD_ONLY;
            case "getConcurrency":
                return ResultSet.CONCUR_READ_ONLY;
            case "getWarnings":
            case "clearWarnings":
                return null;
            default:
            }
            if (closed)
                throw driverError(17010, "Closed Resultset: " + name);
            switch (name) {
            case "next":
                if (cursor < result.rows.size())
                    cursor++;
                return cursor < result.rows.size();
            case "isBeforeFirst":
                return cursor < 0 && !result.rows.isEmpty();
            case "isAfterLast":
                return cursor >= result.rows.size() && !result.rows.isEmpty();
            case "getRow":
                return cursor >= 0 && cursor < result.rows.size() ? cursor + 1 : 0;
            case "wasNull":
                return wasNull;
            default:
            }
            if (name.startsWith("get") && a.length >= 1 && (a[0] instanceof Integer || a[0] instanceof String)) {
                int c = column(a[0]);
                if (cursor < 0)
                    throw driverError(17014, "ResultSet.next was not called");
                if (cursor >= result.rows.size())
                    throw driverError(17011, "Exhausted Resultset");
                Object v = result.rows.get(cursor)[c];
                wasNull = v == null;
                return convert(v, name.substring(3));
            }
            return UNSUPPORTED;
        }
    }

    static final class ResultSetMetaDataHandler extends Handler {
        final Result result;

        ResultSetMetaDataHandler(Result result) {
            this.result = result;
        }

        @Override
        Object handle(Object proxy, String name, Object[] a) throws SQLException {
            if (name.equals("getColumnCount"))
                return result.labels.size();
            int i = (Integer) a[0] - 1;
            if (i < 0 || i >= result.labels.size())
                throw driverError(17003, "Invalid column index");
            String type = result.typeNames.get(i);
            int sqlType = SdoDatabase.sqlType(type);
            switch (name) {
            case "getColumnName":
            case "getColumnLabel":
                return result.labels.get(i);
            case "getColumnType":
                return sqlType;
            case "getColumnTypeName":
                return type;
            case "getColumnClassName":
                return sqlType == Types.STRUCT ? Struct.class.getName()
                    : sqlType == Types.ARRAY ? Array.class.getName()
                    : sqlType == Types.NUMERIC || sqlType == Types.FLOAT ? BigDecimal.class.getName()
                    : String.class.getName();
            case "isNullable":
                return ResultSetMetaData.columnNullable;
            // Precision and scale are always 0 and the display size always 22, whatever the
            // column, where Oracle reports them per column.
            case "getPrecision":
            case "getScale":
                return 0;
            case "getColumnDisplaySize":
                return 22;
            case "getTableName":
            case "getSchemaName":
            case "getCatalogName":
                return "";
            case "isAutoIncrement":
            case "isCurrency":
            case "isReadOnly":
                return false;
            case "isCaseSensitive":
            case "isSearchable":
            case "isWritable":
                return true;
            case "isSigned":
                return sqlType == Types.NUMERIC || sqlType == Types.FLOAT;
            case "isDefinitelyWritable":
                return false;
            default:
                return UNSUPPORTED;
            }
        }
    }

}
