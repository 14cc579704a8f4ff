package ilog.views.maps.format.midmif;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Splits the content of a <code>.MIF</code> file into tokens.
 * <p>
 * Tokens are separated by white space. The characters <code>(</code>,
 * <code>)</code> and <code>,</code> are tokens by themselves. A text between
 * double quotes is a string token that keeps its quotes; inside it, a
 * backslash protects the next character. Any other run of characters is an
 * integer number, a decimal number, a keyword of the format (matched without
 * regard to case) or else a plain string. Every token keeps its raw text, so a
 * column named like a keyword can still be read by its text.
 */
class MIFTokenizer implements MIF {

    /** The keywords of the format, by lower-case text. */
    private static final HashMap keywords = new HashMap();

    /**
     * Keys must be lower case, because the lookup lower-cases the token text first.
     */
    private static void keyword(String text, int code) {
        keywords.put(text, new Integer(code));
    }

    static {
        keyword("version", VERSION);
        keyword("charset", CHARSET);
        keyword("delimiter", DELIMITER);
        keyword("unique", UNIQUE);
        keyword("index", INDEX);
        keyword("coordsys", COORDSYS);
        keyword("transform", TRANSFORM);
        keyword("columns", COLUMNS);
        keyword("data", DATA);
        keyword("earth", EARTH);
        keyword("projection", PROJECTION);
        keyword("nonearth", NONEARTH);
        keyword("affine", AFFINE);
        keyword("units", UNITS);
        keyword("bounds", BOUNDS);
        keyword("layout", LAYOUT);
        keyword("table", TABLE);
        keyword("window", WINDOW);
        // Column types share this table, so a bare word such as "date" always gets TYPE_DATE; its
        // text is still kept.
        keyword("char", TYPE_CHAR);
        keyword("integer", TYPE_INTEGER);
        keyword("smallint", TYPE_SMALLINT);
        keyword("decimal", TYPE_DECIMAL);
        keyword("float", TYPE_FLOAT);
        keyword("date", TYPE_DATE);
        keyword("logical", TYPE_LOGICAL);
        keyword("point", POINT);
        keyword("symbol", SYMBOL);
        keyword("pen", PEN);
        keyword("pline", PLINE);
        keyword("multiple", MULTIPLE);
        keyword("smooth", SMOOTH);
        keyword("region", REGION);
        keyword("brush", BRUSH);
        keyword("center", CENTER);
        keyword("arc", ARC);
        keyword("text", TEXT);
        keyword("spacing", SPACING);
        keyword("justify", JUSTIFY);
        keyword("left", LEFT);
        keyword("right", RIGHT);
        keyword("angle", ANGLE);
        keyword("label", LABEL);
        keyword("line", LINE);
        keyword("simple", SIMPLE);
        keyword("arrow", ARROW);
        keyword("rect", RECT);
        keyword("roundrect", ROUNDRECT);
        keyword("ellipse", ELLIPSE);
        keyword("font", FONT);
        keyword("none", NONE);
    }

    private Reader reader;
    /** One character read ahead, or -2 when none is held. */
    private int lookAhead = -2;
    /** Current line, counted from 1. */
    private int line = 1;
    /** Tokens given back by putBack, the last one first. */
    private LinkedList putBackTokens = new LinkedList();
    /** The token returned last by getNextToken. */
    private MIFToken current;
    private StringBuffer buffer = new StringBuffer();

    /**
     * Creates a tokenizer reading the given characters.
     * @param reader The content of the <code>.MIF</code> file.
     */
    public MIFTokenizer(Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns the held character first. Each newline read counts a line, and unread takes the
     * count back, so a reread newline is counted once.
     */
    private int read() throws IOException {
        int c;
        if (lookAhead != -2) {
            c = lookAhead;
            lookAhead = -2;
        } else
            c = reader.read();
        if (c == '\n')
            line++;
        return c;
    }

    /**
     * Only one character can be held; readToken unreads at most one per token. An unread -1 makes
     * the next read report the end again.
     */
    private void unread(int c) {
        if (c == '\n')
            line--;
        lookAhead = c;
    }

    /**
     * A quote ends a bare word, so abc"d" gives abc and then a string token. -1 is tested before
     * the char cast, which would turn it into a non-space character.
     */
    private static boolean isSeparator(int c) {
        return c == -1 || c == '(' || c == ')' || c == ',' || c == '"'
            || Character.isWhitespace((char) c);
    }

    /**
     * Returns the next token, or <code>null</code> at the end of the input.
     * @exception IOException If an error occurs while reading.
     */
    public MIFToken getNextToken() throws IOException {
        // Given-back tokens come before the input, and they also become current, so currentText
        // matches what was returned.
        if (!putBackTokens.isEmpty()) {
            current = (MIFToken) putBackTokens.removeFirst();
            return current;
        }
        current = readToken();
        return current;
    }

    private MIFToken readToken() throws IOException {
        int c = read();
        while (c != -1 && Character.isWhitespace((char) c))
            c = read();
        switch (c) {
        case -1:
            return null;
        case '(':
            return new MIFToken(LEFT_PAR, "(");
        case ')':
            return new MIFToken(RIGHT_PAR, ")");
        case ',':
            return new MIFToken(COMMA, ",");
        case '"':
            return readString();
        default:
        }
        buffer.setLength(0);
        while (!isSeparator(c)) {
            buffer.append((char) c);
            c = read();
        }
        // The separator is given back, so a following parenthesis, comma or quote becomes the next
        // token.
        unread(c);
        String text = buffer.toString();
        // Numbers are tested before keywords, so 1e5 is a number even though it is also a plain
        // word.
        int code = numberType(text);
        if (code < 0) {
            Integer keyword = (Integer) keywords.get(text.toLowerCase());
            // An unknown word becomes a string token without quotes.
            code = (keyword != null) ? keyword.intValue() : T_STRING;
        }
        return new MIFToken(code, text);
    }

    // Reads a quoted string; the opening quote is already read. A missing
    // closing quote ends the string at the end of the input.
    private MIFToken readString() throws IOException {
        buffer.setLength(0);
        buffer.append('"');
        int c = read();
        // A backslash and the character after it are both kept in the text, so an escaped quote
        // does not end the string: "a\"b" keeps the backslash.
        while (c != -1 && c != '"') {
            buffer.append((char) c);
            if (c == '\\') {
                c = read();
                if (c == -1)
                    break;
                buffer.append((char) c);
            }
            c = read();
        }
        // A string cut short by the end of the input has no closing quote in its text.
        if (c == '"')
            buffer.append('"');
        return new MIFToken(T_STRING, buffer.toString());
    }

    /**
     * Returns T_INT_NUMBER or T_NUMBER if the text is a number, -1 otherwise.
     * A number has an optional sign, digits with an optional decimal point,
     * and an optional exponent.
     */
    private static int numberType(String text) {
        int length = text.length();
        int i = 0;
        if (i < length && (text.charAt(i) == '+' || text.charAt(i) == '-'))
            i++;
        int digits = 0;
        while (i < length && Character.isDigit(text.charAt(i))) {
            i++;
            digits++;
        }
        boolean decimal = false;
        if (i < length && text.charAt(i) == '.') {
            decimal = true;
            i++;
            while (i < length && Character.isDigit(text.charAt(i))) {
                i++;
                digits++;
            }
        }
        // Digits on either side of the point count, so ".5" and "5." are numbers but "." and "-"
        // are not.
        if (digits == 0)
            return -1;
        // An exponent makes the number decimal even without a point: "1e3" is T_NUMBER. "1e" is
        // not a number.
        if (i < length && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
            decimal = true;
            i++;
            if (i < length && (text.charAt(i) == '+' || text.charAt(i) == '-'))
                i++;
            int expDigits = 0;
            while (i < length && Character.isDigit(text.charAt(i))) {
                i++;
                expDigits++;
            }
            if (expDigits == 0)
                return -1;
        }
        // Any trailing character, as in "12a", makes the whole text a non-number.
        if (i != length)
            return -1;
        return decimal ? T_NUMBER : T_INT_NUMBER;
    }

    /**
     * Gives a token back: the next call to {@link #getNextToken} returns it.
     * Giving back <code>null</code>, the end of the input, does nothing.
     * @param token The token to give back.
     */
    public void putBack(MIFToken token) {
        if (token != null)
            putBackTokens.addFirst(token);
    }

    /**
     * Reads the next token and tells whether it has the given code. If it
     * does not, it is given back.
     * @param code The expected token code.
     * @return <code>true</code> if the next token has this code.
     * @exception IOException If an error occurs while reading.
     */
    public boolean matchToken(int code) throws IOException {
        MIFToken token = getNextToken();
        if (token != null && token.token == code)
            return true;
        // The token is given back so that the caller can test the same token against another code.
        putBack(token);
        return false;
    }

    /**
     * Reads the next token and returns its text if it has the given code. If
     * it does not, it is given back and <code>null</code> is returned.
     * @param code The expected token code.
     * @return The text of the token or <code>null</code>.
     * @exception IOException If an error occurs while reading.
     */
    public String matchStringToken(int code) throws IOException {
        MIFToken token = getNextToken();
        if (token != null && token.token == code)
            return token.text;
        putBack(token);
        return null;
    }

    /**
     * Reads the next token and returns its text if it has one of the given
     * codes. If it does not, it is given back and <code>null</code> is returned.
     * @param code1 An expected token code.
     * @param code2 Another expected token code.
     * @return The text of the token or <code>null</code>.
     * @exception IOException If an error occurs while reading.
     */
    public String matchStringToken(int code1, int code2) throws IOException {
        MIFToken token = getNextToken();
        if (token != null && (token.token == code1 || token.token == code2))
            return token.text;
        putBack(token);
        return null;
    }

    /**
     * Returns the text of the last token returned by {@link #getNextToken},
     * or <code>null</code> at the end of the input.
     */
    public String currentText() {
        return (current != null) ? current.text : null;
    }

    /**
     * Returns the value of the last token read as a double.
     * @exception NumberFormatException If the last token is not a number.
     */
    public double currentDoubleValue() {
        return Double.parseDouble(currentText());
    }

    /**
     * Returns the value of the last token read as an integer. A decimal
     * number is truncated.
     * @exception NumberFormatException If the last token is not a number.
     */
    public int currentIntValue() {
        String text = currentText();
        try {
            // Integers are parsed directly, so no precision is lost through a double. "3.7" gives
            // 3, "-3.7" gives -3, "1e3" gives 1000; a value past the int range is clamped by the
            // cast.
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return (int) Double.parseDouble(text);
        }
    }

    /**
     * Returns the number of the line being read, counted from 1.
     */
    public int getCurrentLine() {
        // After a put back, this stays the line of the furthest read, not the line of the token
        // given back.
        return line;
    }
}
