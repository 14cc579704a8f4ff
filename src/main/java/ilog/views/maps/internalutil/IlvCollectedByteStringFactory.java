package ilog.views.maps.internalutil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

public class IlvCollectedByteStringFactory implements IlvByteStringFactory {

    /**
     * A node of a byte-indexed trie. transitions[i] is the child for byte value minTransition + i,
     * and value is the string ending here, or null.
     */
    static public class State {
	Object	value;
	/**
	 * 256 is above any byte value, so an empty node makes getTransition return null before it
	 * touches the null array. The first setTransition lowers it to the index used.
	 */
	int	minTransition = 256;
	State[]	transitions = null;

	public State(Object value) {
	    this.value = value;
	}

	public final int getMinTransition() {
	    return minTransition;
	}

	public final int getMaxTransition() {
	    if (transitions == null) {
		return 0;
	    }
	    return minTransition + transitions.length - 1;
	}

	public final boolean isAccepting() {
	    return value != null;
	}

	public final Object getAcceptingValue() {
	    return value;
	}

	public final void setAcceptingValue(Object value) {
	    this.value = value;
	}

	public final State getTransition(int index) {
	    int minIndex = getMinTransition();
	    index -= minIndex;
	    if ((index < 0) || (index >= transitions.length)) {
		return null;
	    }
	    return transitions[index];
	}

	/**
	 * Grows the array to cover a new index while keeping existing children. E.g. range 97..99 plus
	 * index 95 gives 5 slots, with the old ones copied from offset 2.
	 */
	public final void setTransition(int index, State state) {
	    int minIndex = getMinTransition();
	    int maxIndex = getMaxTransition();
	    if ((index >= minIndex) && (index <= maxIndex)) {
		transitions[index - minIndex] = state;
		return;
	    }
	    int mi = (index < minIndex) ? index : minIndex;
	    int ma = (index > maxIndex) ? index : maxIndex;
	    State[] newTransitions = new State[ma - mi + 1];
	    if (transitions != null) {
		// Copy
		System.arraycopy(transitions, 0,
				 newTransitions, minIndex - mi,
				 transitions.length);
	    }
	    transitions = newTransitions;
	    transitions[index - mi] = state;
	    minTransition = mi;
	}

	public String toString() {
	    StringBuffer sb = new StringBuffer();
	    if (transitions != null) {
		for (int i = 0; i < transitions.length; i++) {
		    if (transitions[i] != null) {
			// Each byte value is shown as the char with the same code.
			sb.append("[" + ((char) (i + minTransition)) + " -> " +
				  transitions[i].toString() + "],");
		    }
		}
	    }
	    if (value != null) {
		sb.append(" (" + value + ") ");
	    }
	    return sb.toString();
	}

    } // Class State

    String charset;
    StringCollector	collector;

    public IlvCollectedByteStringFactory(String charset) {
	this.charset = charset;
	collector = new StringCollector();
    }

    /**
     * last is inclusive, so the length is last - offset + 1. last == offset - 1 gives the empty
     * string, and anything lower gives null.
     */
    public String getString(byte[] bytes, int offset, int last)
	throws UnsupportedEncodingException {
	if ((last - offset + 1) < 0) {
	    return null;
	}
	return collector.getAddString(bytes, offset, last);
    }

    // Collects strings in a byte-indexed state machine so that equal
    // byte sequences always give back the same interned string.
    public class StringCollector {

	State root;

	public StringCollector() {
	    root = new State(null);
	}

	/**
	 * Follows the stored path as far as it goes. A sequence already known returns its stored
	 * string without decoding again.
	 */
	public String getAddString(byte[] bytes, int offset, int last)
	    throws UnsupportedEncodingException {
	    ByteArrayInputStream stream =
		new ByteArrayInputStream(bytes, offset, (last - offset + 1));
	    // Start from the root state
	    State state = root;
	    // Read first value
	    int r = stream.read();
	    // As long as we did not reach the end of stream
	    // let's try to follow a recorded transition
	    while (r != -1) {
		// Get the transition for the value just read
		State s = state.getTransition(r);
		if (s == null) {
		    // If no transition was found for this
		    // value just exit
		    break;
		}
		// Make this the new state
		state = s;
		// Read the next value
		r = stream.read();
	    }
	    // A sequence that is only a prefix of stored ones ends on a non-accepting node. It falls
	    // through, the second loop adds nothing, and the value is stored on that node.
	    if ((r == -1) && state.isAccepting()) {
		// We reached the end of the stream and the
		// current state is accepting: Just return
		// this state accepting value
		return (String)state.getAcceptingValue();
	    }
	    // Here we need to respell current string
	    // and go until the end of the string
	    while (r != -1) {
		State s = state.getTransition(r);
		if (s == null) {
		    s = new State(null);
		    state.setTransition(r, s);
		}
		state = s;
		r = stream.read();
	    }

	    // Decoding happens only the first time a byte sequence is seen. The interned result is
	    // kept on the final node, so equal bytes later return the same instance.
	    String res = null;
	    // A null charset decodes with the platform default charset.
	    if (charset != null) {
		res = new String(bytes, offset, last - offset + 1,
				 charset);
	    } else {
		res = new String(bytes, offset, last - offset + 1);
	    }
	    res = res.intern();
	    state.setAcceptingValue(res);
	    return res;
	}

	/**
	 * Lookup only: it returns null for bytes never added and never creates nodes.
	 */
	public String getString(byte[] bytes, int offset, int last) {
	    ByteArrayInputStream stream =
		new ByteArrayInputStream(bytes, offset, (last - offset + 1));
	    State state = root;
	    int r = stream.read();
	    while (r != -1) {
		State s = state.getTransition(r);
		if (s == null) {
		    return null;
		}
		state = s;
		r = stream.read();
	    }
	    if (state.isAccepting()) {
		return (String)state.getAcceptingValue();
	    }
	    return null;
	}

	public void addString(byte[] bytes, int offset, int last,
			      String s) {
	    ByteArrayInputStream stream =
		new ByteArrayInputStream(bytes, offset, (last - offset + 1));
	    State state = root;
	    int r = stream.read();
	    while (r != -1) {
		State s1 = state.getTransition(r);
		if (s1 == null) {
		    s1 = new State(null);
		    state.setTransition(r, s1);
		}
		state = s1;
		r = stream.read();
	    }
	    // The string is stored under the given bytes whatever they decode to, replacing any
	    // earlier value.
	    state.setAcceptingValue(s.intern());
	}

	public String toString() {
	    return root.toString();
	}
    } // Class StringCollector
}
