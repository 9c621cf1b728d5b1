package com.valmedex.util;

/**
 * Source of the completion of a text being typed.
 */
public interface CompletitionProvider
{
    /**
     * @return a text beginning with the given one, ignoring case, and longer than it; null if none
     */
    String getCompletition(String text);

    /**
     * Completes from a fixed list of entries, the first that fits in list order.
     */
    public static class Array implements CompletitionProvider
    {
        private final String[] entries;

        public Array(String[] entries)
        {
            // The array is kept, not copied, so later changes to it change the completions.
            this.entries = entries;
        }

        public String getCompletition(String text)
        {
            // An empty text would fit every entry; without this check it would complete to the
            // first one.
            if (text.isEmpty()) return null;
            for (String entry : entries) {
                // Case is ignored only in the match: "ab" finds "Abc", which is returned as
                // stored.
                if (entry != null && entry.length() > text.length() && entry.regionMatches(true, 0, text, 0, text.length()))
                    return entry;
            }
            return null;
        }
    }
}
