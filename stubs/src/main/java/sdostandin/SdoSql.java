/*
 * Part of the in-memory Oracle Spatial stand-in (see SdoDriver): reads the SQL and PL/SQL text the
 * maps library issues into small statement trees. It knows only the shapes the library uses:
 * SELECT (with DISTINCT, count, a subquery in FROM, WHERE with AND/OR/comparisons/LIKE, ORDER BY),
 * INSERT ... VALUES, DELETE, UPDATE ... SET, CREATE TABLE, CREATE INDEX (spatial or not), DROP
 * TABLE/INDEX, and BEGIN ... END blocks (with DECLARE) of assignments, procedure calls and DML.
 */
package sdostandin;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class SdoSql {

    // ---- tokens

    static final int ID = 0, QID = 1, NUM = 2, STR = 3, SYM = 4, PARAM = 5, EOF = 6;

    static final class Tok {
        final int kind;
        final String text;
        final int param;

        Tok(int kind, String text, int param) {
            this.kind = kind;
            this.text = text;
            this.param = param;
        }

        boolean is(String word) {
            return (kind == ID || kind == SYM) && text.equalsIgnoreCase(word);
        }

        @Override
        public String toString() {
            return text;
        }
    }

    static List<Tok> tokenize(String sql) throws SQLException {
        List<Tok> out = new ArrayList<>();
        int n = sql.length();
        int params = 0;
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                while (i < n && sql.charAt(i) != '\n')
                    i++;
            } else if (Character.isLetter(c)) {
                int s = i;
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0))
                    i++;
                out.add(new Tok(ID, sql.substring(s, i).toUpperCase(Locale.ROOT), 0));
            } else if (c == '"') {
                int e = sql.indexOf('"', i + 1);
                if (e < 0)
                    throw syntax(sql);
                out.add(new Tok(QID, sql.substring(i + 1, e), 0));
                i = e + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                int s = i;
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.'))
                    i++;
                if (i < n && (sql.charAt(i) == 'E' || sql.charAt(i) == 'e')) {
                    int j = i + 1;
                    if (j < n && (sql.charAt(j) == '+' || sql.charAt(j) == '-'))
                        j++;
                    if (j < n && Character.isDigit(sql.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(sql.charAt(i)))
                            i++;
                    }
                }
                out.add(new Tok(NUM, sql.substring(s, i), 0));
            } else if (c == '\'') {
                StringBuilder b = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n)
                        throw SdoDatabase.error(1756, "quoted string not properly terminated");
                    char d = sql.charAt(i++);
                    if (d == '\'') {
                        if (i < n && sql.charAt(i) == '\'') {
                            b.append('\'');
                            i++;
                        } else {
                            break;
                        }
                    } else {
                        b.append(d);
                    }
                }
                out.add(new Tok(STR, b.toString(), 0));
            } else if (c == '?') {
                out.add(new Tok(PARAM, "?", ++params));
                i++;
            } else {
                String two = i + 1 < n ? sql.substring(i, i + 2) : "";
                if (two.equals(":=") || two.equals("<=") || two.equals(">=") || two.equals("<>")
                    || two.equals("!=") || two.equals("||")) {
                    out.add(new Tok(SYM, two, 0));
                    i += 2;
                } else if ("(),;=<>*.+-/".indexOf(c) >= 0) {
                    out.add(new Tok(SYM, String.valueOf(c), 0));
                    i++;
                } else {
                    throw SdoDatabase.error(911, "invalid character");
                }
            }
        }
        out.add(new Tok(EOF, "", 0));
        return out;
    }

    static SQLException syntax(Object near) {
        return SdoDatabase.error(900, "invalid SQL statement near '" + near + "'");
    }

    // ---- trees

    interface Expr {
    }

    static final class Lit implements Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }
    }

    static final class Param implements Expr {
        final int index;

        Param(int index) {
            this.index = index;
        }
    }

    static final class Ref implements Expr {
        final String name;

        Ref(String name) {
            this.name = name;
        }
    }

    static final class Call implements Expr {
        final String name;
        final List<Expr> args;

        Call(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }
    }

    static final class Neg implements Expr {
        final Expr arg;

        Neg(Expr arg) {
            this.arg = arg;
        }
    }

    /** count(*) (arg null), count(expr) or count(DISTINCT expr). */
    static final class Count implements Expr {
        final boolean distinct;
        final Expr arg;

        Count(boolean distinct, Expr arg) {
            this.distinct = distinct;
            this.arg = arg;
        }
    }

    interface Cond {
    }

    static final class Logic implements Cond {
        final boolean and;
        final Cond left, right;

        Logic(boolean and, Cond left, Cond right) {
            this.and = and;
            this.left = left;
            this.right = right;
        }
    }

    static final class Not implements Cond {
        final Cond arg;

        Not(Cond arg) {
            this.arg = arg;
        }
    }

    static final class Cmp implements Cond {
        final Expr left, right;
        final String op; // = < > <= >= <> LIKE ISNULL

        Cmp(Expr left, String op, Expr right) {
            this.left = left;
            this.op = op;
            this.right = right;
        }
    }

    interface Stmt {
    }

    static final class Item {
        final Expr expr; // null for *
        final String label;

        Item(Expr expr, String label) {
            this.expr = expr;
            this.label = label;
        }
    }

    static final class From {
        final String table;
        final Select sub;
        final String alias;

        From(String table, Select sub, String alias) {
            this.table = table;
            this.sub = sub;
            this.alias = alias;
        }
    }

    static final class Select implements Stmt {
        boolean distinct;
        final List<Item> items = new ArrayList<>();
        final List<From> from = new ArrayList<>();
        Cond where;
        final List<Object> orderBy = new ArrayList<>(); // Integer positions or String labels
    }

    static final class Insert implements Stmt {
        String table;
        List<String> columns;
        final List<Expr> values = new ArrayList<>();
    }

    static final class Delete implements Stmt {
        String table;
        Cond where;
    }

    static final class Update implements Stmt {
        String table;
        final List<String> columns = new ArrayList<>();
        final List<Expr> values = new ArrayList<>();
        Cond where;
    }

    static final class CreateTable implements Stmt {
        String name;
        final List<String[]> columns = new ArrayList<>(); // {name, type}
    }

    static final class CreateIndex implements Stmt {
        String name, table, parameters;
        final List<String> columns = new ArrayList<>();
        boolean spatial;
    }

    static final class Drop implements Stmt {
        boolean index;
        String name;
    }

    /** An assignment of a PL/SQL block: "? := expr" (param > 0) or "v := expr". */
    static final class Assign implements Stmt {
        int param;
        String variable;
        Expr value;
    }

    static final class ProcCall implements Stmt {
        final String name;
        final List<Expr> args;

        ProcCall(String name, List<Expr> args) {
            this.name = name;
            this.args = args;
        }
    }

    static final class Block implements Stmt {
        final List<String> variables = new ArrayList<>();
        final List<Stmt> body = new ArrayList<>();
    }

    // ---- parser

    private final List<Tok> toks;
    private int pos;
    private final String text;

    private SdoSql(String text) throws SQLException {
        this.text = text;
        this.toks = tokenize(text);
    }

    /** Parses one statement or one PL/SQL block. */
    static Stmt parse(String sql) throws SQLException {
        SdoSql p = new SdoSql(sql);
        Stmt s;
        if (p.peek().is("DECLARE") || p.peek().is("BEGIN")) {
            s = p.block();
        } else {
            s = p.statement();
        }
        while (p.peek().is(";"))
            p.pos++;
        if (p.peek().kind != EOF)
            throw syntax(p.peek());
        return s;
    }

    private Tok peek() {
        return toks.get(pos);
    }

    private Tok peek(int ahead) {
        return toks.get(Math.min(pos + ahead, toks.size() - 1));
    }

    private Tok next() {
        return toks.get(pos++);
    }

    private boolean accept(String word) {
        if (peek().is(word)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) throws SQLException {
        if (!accept(word))
            throw syntax(peek());
    }

    private String ident() throws SQLException {
        Tok t = next();
        if (t.kind != ID && t.kind != QID)
            throw syntax(t);
        return t.text;
    }

    /** A dotted name: A, A.B or A.B.C. */
    private String name() throws SQLException {
        StringBuilder b = new StringBuilder(ident());
        while (peek().is(".") && (peek(1).kind == ID || peek(1).kind == QID)) {
            pos++;
            b.append('.').append(ident());
        }
        return b.toString();
    }

    private Block block() throws SQLException {
        Block b = new Block();
        if (accept("DECLARE")) {
            while (!peek().is("BEGIN")) {
                b.variables.add(ident());
                name(); // type
                if (accept("(")) {
                    while (!accept(")"))
                        next();
                }
                expect(";");
            }
        }
        expect("BEGIN");
        while (!peek().is("END")) {
            if (peek().kind == EOF)
                throw syntax("end of text");
            if (accept(";"))
                continue;
            b.body.add(blockStatement());
        }
        expect("END");
        return b;
    }

    private Stmt blockStatement() throws SQLException {
        Tok t = peek();
        if (t.kind == PARAM && peek(1).is(":=")) {
            pos += 2;
            Assign a = new Assign();
            a.param = t.param;
            a.value = expr();
            return a;
        }
        if (t.kind == ID && peek(1).is(":=")) {
            pos += 2;
            Assign a = new Assign();
            a.variable = t.text;
            a.value = expr();
            return a;
        }
        if (t.is("INSERT") || t.is("DELETE") || t.is("UPDATE") || t.is("SELECT"))
            return statement();
        String proc = name();
        List<Expr> args = new ArrayList<>();
        if (accept("(")) {
            if (!accept(")")) {
                do {
                    args.add(expr());
                } while (accept(","));
                expect(")");
            }
        }
        return new ProcCall(proc, args);
    }

    private Stmt statement() throws SQLException {
        Tok t = peek();
        if (t.is("SELECT"))
            return select();
        if (accept("INSERT")) {
            Insert s = new Insert();
            expect("INTO");
            s.table = name();
            if (accept("(")) {
                s.columns = new ArrayList<>();
                do {
                    s.columns.add(name());
                } while (accept(","));
                expect(")");
            }
            expect("VALUES");
            expect("(");
            do {
                s.values.add(expr());
            } while (accept(","));
            expect(")");
            return s;
        }
        if (accept("DELETE")) {
            Delete s = new Delete();
            accept("FROM");
            s.table = name();
            if (accept("WHERE"))
                s.where = condition();
            return s;
        }
        if (accept("UPDATE")) {
            Update s = new Update();
            s.table = name();
            expect("SET");
            do {
                s.columns.add(name());
                expect("=");
                s.values.add(expr());
            } while (accept(","));
            if (accept("WHERE"))
                s.where = condition();
            return s;
        }
        if (accept("CREATE")) {
            if (accept("TABLE")) {
                CreateTable s = new CreateTable();
                s.name = name();
                expect("(");
                // Only a name and a type with an optional size are read per column, unlike Oracle,
                // which allows constraints and DEFAULT; "NOT NULL" after a type ends in a syntax
                // error.
                do {
                    String column = ident();
                    StringBuilder type = new StringBuilder(name());
                    if (accept("(")) {
                        while (!accept(")"))
                            next();
                    }
                    s.columns.add(new String[] {column, type.toString()});
                } while (accept(","));
                expect(")");
                return s;
            }
            if (accept("INDEX")) {
                CreateIndex s = new CreateIndex();
                s.name = name();
                expect("ON");
                s.table = name();
                expect("(");
                do {
                    s.columns.add(name());
                } while (accept(","));
                expect(")");
                if (accept("INDEXTYPE")) {
                    expect("IS");
                    s.spatial = name().toUpperCase(Locale.ROOT).endsWith("SPATIAL_INDEX");
                    if (accept("PARAMETERS")) {
                        expect("(");
                        Tok p = next();
                        if (p.kind != STR)
                            throw syntax(p);
                        s.parameters = p.text;
                        expect(")");
                    }
                }
                return s;
            }
            throw syntax(peek());
        }
        if (accept("DROP")) {
            Drop s = new Drop();
            if (accept("INDEX"))
                s.index = true;
            else
                expect("TABLE");
            s.name = name();
            return s;
        }
        throw syntax(t);
    }

    private Select select() throws SQLException {
        expect("SELECT");
        Select s = new Select();
        s.distinct = accept("DISTINCT");
        do {
            if (accept("*")) {
                s.items.add(new Item(null, null));
                continue;
            }
            int start = pos;
            Expr e = expr();
            String label = null;
            if (accept("AS")) {
                label = ident();
            } else if ((peek().kind == ID && !peek().is("FROM")) || peek().kind == QID) {
                label = ident();
            }
            if (label == null) {
                if (e instanceof Ref) {
                    String n = ((Ref) e).name;
                    label = n.substring(n.lastIndexOf('.') + 1);
                } else {
                    StringBuilder b = new StringBuilder();
                    for (int i = start; i < pos; i++)
                        b.append(toks.get(i).kind == STR ? "'" + toks.get(i).text + "'" : toks.get(i).text);
                    label = b.toString();
                }
            }
            s.items.add(new Item(e, label));
        } while (accept(","));
        expect("FROM");
        // FROM takes only comma-separated tables or subqueries; Oracle's JOIN ... ON syntax does
        // not parse here.
        do {
            if (accept("(")) {
                Select sub = select();
                expect(")");
                s.from.add(new From(null, sub, alias()));
            } else {
                String table = name();
                s.from.add(new From(table, null, alias()));
            }
        } while (accept(","));
        if (accept("WHERE"))
            s.where = condition();
        if (accept("ORDER")) {
            expect("BY");
            do {
                Tok t = next();
                if (t.kind == NUM)
                    s.orderBy.add(Integer.valueOf(t.text));
                else if (t.kind == ID || t.kind == QID)
                    s.orderBy.add(t.text);
                else
                    throw syntax(t);
                // Only ASC is accepted, unlike Oracle; DESC or NULLS FIRST/LAST is left unread and
                // parse() then throws a syntax error.
                accept("ASC");
            } while (accept(","));
        }
        return s;
    }

    private String alias() throws SQLException {
        Tok t = peek();
        if ((t.kind == ID && !t.is("WHERE") && !t.is("ORDER")) || t.kind == QID)
            return ident();
        return null;
    }

    private Cond condition() throws SQLException {
        Cond c = conjunction();
        while (accept("OR"))
            c = new Logic(false, c, conjunction());
        return c;
    }

    private Cond conjunction() throws SQLException {
        Cond c = negation();
        while (accept("AND"))
            c = new Logic(true, c, negation());
        return c;
    }

    private Cond negation() throws SQLException {
        if (accept("NOT"))
            return new Not(negation());
        if (peek().is("(")) {
            int save = pos;
            try {
                pos++;
                Cond c = condition();
                expect(")");
                return c;
            } catch (SQLException e) {
                pos = save; // a parenthesised expression, not a condition
            }
        }
        Expr left = expr();
        Tok t = next();
        if (t.is("IS")) {
            boolean not = accept("NOT");
            expect("NULL");
            Cond c = new Cmp(left, "ISNULL", null);
            return not ? new Not(c) : c;
        }
        if (t.is("NOT")) {
            expect("LIKE");
            return new Not(new Cmp(left, "LIKE", expr()));
        }
        if (t.is("LIKE"))
            return new Cmp(left, "LIKE", expr());
        // Only comparisons, LIKE and IS [NOT] NULL are recognised, unlike Oracle, where IN and
        // BETWEEN conditions also parse; here they throw a syntax error.
        if (t.kind == SYM && (t.text.equals("=") || t.text.equals("<") || t.text.equals(">")
                               || t.text.equals("<=") || t.text.equals(">=")
                               || t.text.equals("<>") || t.text.equals("!=")))
            return new Cmp(left, t.text.equals("!=") ? "<>" : t.text, expr());
        throw syntax(t);
    }

    /**
     * One operand is read per call, with no binary operators, unlike Oracle. "+", "-", "*", "/"
     * and "||" are tokenized but never combined, so "a + 1" or "a || b" fails to parse.
     */
    private Expr expr() throws SQLException {
        Tok t = next();
        switch (t.kind) {
        case NUM:
            return new Lit(new BigDecimal(t.text));
        case STR:
            return new Lit(t.text);
        case PARAM:
            return new Param(t.param);
        case SYM:
            if (t.text.equals("-"))
                return new Neg(expr());
            if (t.text.equals("+"))
                return expr();
            if (t.text.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            throw syntax(t);
        case ID:
        case QID:
            if (t.kind == ID && t.text.equals("NULL"))
                return new Lit(null);
            pos--;
            String n = name();
            if (!accept("("))
                return new Ref(n);
            if (n.equals("COUNT")) {
                boolean distinct = accept("DISTINCT");
                Expr arg = null;
                if (!accept("*"))
                    arg = expr();
                expect(")");
                return new Count(distinct, arg);
            }
            List<Expr> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(expr());
                } while (accept(","));
                expect(")");
            }
            return new Call(n, args);
        default:
            throw syntax(t.kind == EOF ? text : t);
        }
    }
}
