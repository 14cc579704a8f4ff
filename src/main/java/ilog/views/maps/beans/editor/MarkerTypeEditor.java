/*
 * Converts an Integer bit mask of marker types to and from text made of names joined by "|".
 * getAsText lists the set bits in alphabetical name order, and setAsText ORs together the bit of
 * each recognized name; a null value counts as 0.
 */
package ilog.views.maps.beans.editor;

import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

public class MarkerTypeEditor
    extends PropertyEditorSupport
{
    public MarkerTypeEditor() {}

    int getFlags() {
        Object value = getValue();
        int flags = 0;
        if(value != null)
            flags = ((Integer)value).intValue();
        return flags;
    }

    public String getAsText() {
        StringBuffer buffer = new StringBuffer();
        int flags = getFlags();
        // Example: flags 5 has bits 4 and 1, which give "Circle|" then "Square|", trimmed to
        // "Circle|Square"; a bit with no name here, such as 0x400, produces no text.
        if((flags & 4) != 0)
            buffer.append("Circle" + "|");
        if((flags & 8) != 0)
            buffer.append("Cross" + "|");
        if((flags & 2) != 0)
            buffer.append("Diamond" + "|");
        if((flags & 0x40) != 0)
            buffer.append("FilledCircle" + "|");
        if((flags & 0x80) != 0)
            buffer.append("FilledDiamond" + "|");
        if((flags & 0x20) != 0)
            buffer.append("FilledSquare" + "|");
        if((flags & 0x200) != 0)
            buffer.append("FilledTriangle" + "|");
        if((flags & 0x10) != 0)
            buffer.append("Plus" + "|");
        if((flags & 1) != 0)
            buffer.append("Square" + "|");
        if((flags & 0x100) != 0)
            buffer.append("Triangle" + "|");
        // This guard keeps an empty mask as "" instead of cutting a character that isn't there.
        if(buffer.length() > 0)
            buffer.setLength(buffer.length()-1);        // remove the last "|"
        return buffer.toString();
    }

    public void setAsText(String txt)
        throws IllegalArgumentException
    {
        StringTokenizer tokenizer  = new StringTokenizer(txt, "|");
        int flags = 0;
        while(tokenizer.hasMoreTokens()){
            // Tokens are trimmed and unknown names are skipped, so "Circle | Square | Foo" yields
            // 5; repeating a name changes nothing, since OR is idempotent, and an empty string
            // yields 0.
            String token = tokenizer.nextToken().trim();
            if(token.equals("Circle"))
                flags |= 4;
            else if(token.equals("Cross"))
                flags |= 8;
            else if(token.equals("Diamond"))
                flags |= 2;
            else if(token.equals("FilledCircle"))
                flags |= 0x40;
            else if(token.equals("FilledDiamond"))
                flags |= 0x80;
            else if(token.equals("FilledSquare"))
                flags |= 0x20;
            else if(token.equals("FilledTriangle"))
                flags |= 0x200;
            else if(token.equals("Plus"))
                flags |= 0x10;
            else if(token.equals("Square"))
                flags |= 1;
            else if(token.equals("Triangle"))
                flags |= 0x100;
        }
        // The int is boxed to an Integer, which is the type getFlags casts back to.
        setValue(flags);
    }

    public boolean supportsCustomEditor() {
        return false;
    }
}
