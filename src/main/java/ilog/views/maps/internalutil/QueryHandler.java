/*
 * Wraps a JDBC Connection to build and run SQL text, holding one current Statement and one
 * CallableStatement. Text can be built as a block: beginQuery starts it with "begin", addQuery
 * appends pieces, endQuery closes it with "end ;", and executeQuery() adds that ending if it is
 * still missing. Each executeQuery variant closes the previous Statement before making a new one,
 * and closing a Statement also closes its ResultSet in JDBC, so a result must be used up before
 * the next query runs. When IlvSDOUtil reports SQL traces enabled, the text is printed to standard
 * output. dispose closes both statements.
 */
package ilog.views.maps.internalutil;

import ilog.views.maps.format.oracle.IlvSDOUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class QueryHandler
{

    public QueryHandler(Connection connection)
    {
        this.connection = null;
        statement = null;
        callableStatement = null;
        query = null;
        layerName = "";
        queryEnded = false;
        this.connection = connection;
    }

    public void dispose()
        throws SQLException
    {
        if(statement != null)
            statement.close();
        statement = null;
        if(callableStatement != null)
            callableStatement.close();
        callableStatement = null;
        query = null;
        // After dispose getLayerName returns null, whereas a new handler returns the empty string.
        layerName = null;
    }

    public void setConnection(Connection connection)
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }

    public void setStatement(Statement statement)
    {
        this.statement = statement;
    }

    public Statement getStatement()
    {
        return statement;
    }

    public Statement getCallableStatement()
    {
        return callableStatement;
    }

    public void setLayerName(String layerName)
    {
        this.layerName = layerName;
    }

    public String getLayerName()
    {
        return layerName;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    public void addQuery(String query)
    {
        // The current text is appended as it stands, so beginQuery or setQuery should come first;
        // a null query becomes the four letters "null".
        this.query = (new StringBuffer()).append(this.query).append(query).toString();
    }

    public void beginQuery()
    {
        // Any text built earlier is discarded.
        query = "begin \n";
        queryEnded = false;
    }

    public void endQuery()
    {
        // Example: beginQuery then addQuery("x;\n") then endQuery leaves "begin \nx;\nend ;\n".
        query = (new StringBuffer()).append(query).append("end ;\n").toString();
        queryEnded = true;
    }

    public void reinitQuery()
    {
        query = null;
        queryEnded = false;
    }

    public void commit()
        throws SQLException
    {
        // Delegates to the connection; JDBC rejects commit while auto-commit is on.
        connection.commit();
    }

    public ResultSet executeQuery()
        throws SQLException
    {
        // The flag keeps a second "end ;" from being appended when endQuery was already called.
        if(!queryEnded)
            endQuery();
        if(IlvSDOUtil.SQLTracesEnabled())
        {
            System.out.print("IlvSDOTrace> \n");
            System.out.println(query);
        }
        // The old ResultSet closes with its Statement, so callers must finish reading it before
        // this point.
        if(statement != null)
            statement.close();
        statement = connection.createStatement();
        return statement.executeQuery(query);
    }

    public ResultSet executeQuery(String query)
        throws SQLException
    {
        if(IlvSDOUtil.SQLTracesEnabled())
        {
            System.out.print("IlvSDOTrace> \n");
            System.out.println(query);
        }
        if(statement != null)
            statement.close();
        statement = connection.createStatement();
        // Runs the given text only; the query built with beginQuery and addQuery is left as is.
        return statement.executeQuery(query);
    }

    /**
     * Runs the given text as executeQuery(String) does, with the strings of values bound in order
     * to its "?" parameters.
     */
    public ResultSet executeQuery(String query, List values)
        throws SQLException
    {
        if(IlvSDOUtil.SQLTracesEnabled())
        {
            System.out.print("IlvSDOTrace> \n");
            System.out.println(query);
        }
        if(statement != null)
            statement.close();
        PreparedStatement prepared = connection.prepareStatement(query);
        statement = prepared;
        // Each element must be a String or the cast throws; JDBC parameter indexes start at 1, so
        // element 0 binds the first "?".
        for(int i = 0; i < values.size(); i++)
            prepared.setString(i + 1, (String)values.get(i));
        return prepared.executeQuery();
    }

    public CallableStatement prepareStoredProcedure(String procName)
        throws SQLException
    {
        if(IlvSDOUtil.SQLTracesEnabled())
        {
            System.out.print("IlvSDOTrace> preparing \n:");
            System.out.println(procName);
        }
        // The statement is kept so the caller can bind its parameters before
        // executeStoredProcedure runs it.
        callableStatement = connection.prepareCall(procName);
        return callableStatement;
    }

    public ResultSet executeStoredProcedure()
        throws SQLException
    {
        if(IlvSDOUtil.SQLTracesEnabled())
        {
            System.out.print("IlvSDOTrace> \n");
            System.out.println("executing stored procedure");
        }
        // prepareStoredProcedure must have been called first, since this uses the statement it
        // stored.
        return callableStatement.executeQuery();
    }

    public ResultSet executeStoredProcedureQuery()
        throws SQLException
    {
        if(IlvSDOUtil.SQLTracesEnabled())
        {
            System.out.print("IlvSDOTrace> \n");
            System.out.println("executing stored procedure");
        }
        // Runs the same stored call as executeStoredProcedure.
        return callableStatement.executeQuery();
    }

    private Connection connection;
    private Statement statement;
    private CallableStatement callableStatement;
    private String query;
    private String layerName;
    private boolean queryEnded;
}
