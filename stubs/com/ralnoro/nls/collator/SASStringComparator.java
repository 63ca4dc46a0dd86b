// Stand-in for the maker's national-language library (not available): locale-sensitive string order over java.text.Collator.
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Comparator;

public class SASStringComparator implements Comparator<Object> {
    private Collator m_collator;

    SASStringComparator(Collator collator) {
        m_collator = collator;
    }

    public int compare(String s1, String s2) {
        return m_collator.compare(s1, s2);
    }

    public int compare(Object o1, Object o2) {
        return m_collator.compare(o1, o2);
    }
}
