package ilog.views.maps.format.midmif;

/**
 * A token read from a <code>.MIF</code> file by {@link MIFTokenizer}: its code,
 * one of the {@link MIF} constants, and the text it was read from.
 */
class MIFToken {

    /**
     * The code of the token: a keyword, a punctuation, a string or a number,
     * as listed in {@link MIF}.
     */
    public int token;

    /**
     * The text of the token as it appears in the file. Quoted strings keep
     * their quotes, keywords keep their case.
     */
    String text;

    /**
     * Creates a token.
     * @param token The code of the token.
     * @param text The text of the token.
     */
    MIFToken(int token, String text) {
        // The code may be a keyword constant even when the text is meant as a plain name.
        this.token = token;
        this.text = text;
    }

    /**
     * Returns the text of the token.
     */
    public String toString() {
        // Quoted strings print with their quotes, as they appear in the file.
        return text;
    }
}
