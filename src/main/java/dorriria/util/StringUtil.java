package dorriria.util;

import java.util.Collection;

public class StringUtil {
    
    /**
     * Joins the items with the separator, e.g. join(",", [default, sources]) gives "default,sources".
     */
    public static String join(String separator, Collection<String> items) {
        return String.join(separator, items);
    }
}
