/*
 * Static string helpers: joins an array with a separator through a caller-supplied formatter,
 * compares two strings character by character, and swaps the case of ASCII letters.
 */
package logging;

public class StringUtils
{
    public static interface Stringifier<T>
    {
        public String format(T elem);
    }

    public static <T> String join(
    		final T[] elems,
    		final String sep,
    		final Stringifier<T> stringifier)
    {
        final StringBuilder sb = new StringBuilder();
        
        for (int ii = 0; ii < elems.length; ++ii) {
        	
        	// The separator goes before every element but the first, so a single element gives no
        	// separator and an empty array gives an empty string.
        	if (0 != ii)
        		sb.append(sep);
        	
            sb.append(stringifier.format(elems[ii]));
        }
        return sb.toString();
    }
    
    /**
     * Precondition: s1 is at least as long as s2, which compare guarantees. Returns the first
     * character difference, else 1 if s1 is longer, else 0.
     */
    private static int compareChars(final String s1, final String s2)
    {
        int sum = 0;

        for (int ii = 0; ii < s2.length(); ++ii) {
        	
        	final int diff = s1.charAt(ii) - s2.charAt(ii);
        	
            if (0 != diff)
            	return diff;
        }
        
        if (s1.length() > s2.length())
            sum += 1;

        return sum;
    }
    
    public static int compare(
    		final String s1,
    		final String s2)
    {
        // Puts the longer string first and negates the result. For example, compare("ab", "abc")
        // calls compareChars("abc", "ab"), which returns 1, giving -1.
        if (s1.length() < s2.length())
            return -compareChars(s2, s1);
        else
            return compareChars(s1, s2);
    }
    
    public static String swapCase(final String str)
    {
        final StringBuilder sb = new StringBuilder();
        
        for (char ch : str.toCharArray()) {
        	
        	// Only ASCII letters change case, since 32 is the ASCII gap between the cases, e.g.
        	// 'A' (65) becomes 'a' (97).
        	if (ch >= 'A' && ch <= 'Z')
        		sb.append((char) (ch + 32));
        	else if (ch >= 'a' && ch <= 'z')
        		sb.append((char) (ch - 32));
        	else
        		sb.append(ch);
        }
        
        return sb.toString();
    }
}
