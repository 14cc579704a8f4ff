package ilog.views.maps.beans.editor;

import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

public class StringArrayEditor extends PropertyEditorSupport
{


    public StringArrayEditor()
    {
    }

    /**
     * Builds the code text from the current array with a trailing comma after each element but the
     * last, e.g. {"a","b"} gives new java.lang.String[]{"a","b"}; an empty array makes
     * val[val.length-1] throw.
     */
    public String getJavaInitializationString() {
	String[] val = (String[]) getValue();
	String res ="new java.lang.String[]{";
	int i;
	for (i = 0; i< val.length-1; i++)
	  res += "\""+val[i]+"\"," ;

	res += "\""+val[val.length-1]+"\"}";

	return res;
    }

    /**
     * Splits on commas; empty pieces are dropped, so "a,,b" gives {"a","b"} and "" gives an empty
     * array.
     */
    public void setAsText(String text) throws IllegalArgumentException
    {
	StringTokenizer tokenizer = new StringTokenizer(text, ",");
        String[] val = new String[tokenizer.countTokens()];

	int i = 0;
	while (tokenizer.hasMoreTokens()) {
	   val[i++] = tokenizer.nextToken();
        }
	setValue(val);
    }

    /**
     * Joins with commas, e.g. {"a","b"} gives "a,b"; an empty array gives "".
     */
    public String getAsText()
    {
	String[] val = (String[]) getValue();
	if (val.length == 0)
	  return "";
	String res = val[0];
	int i;
	for (i = 1; i< val.length ; i++)
	  res += ","+val[i] ;

	return res;
    }

}
