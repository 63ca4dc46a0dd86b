// Stand-in for the maker's national-language library (not available): makes comparators from java.text.Collator.
package com.ralnoro.nls.collator;

import java.text.Collator;
import java.util.Locale;

public class SASCollatorFactory {
    public static SASStringComparator createCollator(Locale locale) {
        return new SASStringComparator(Collator.getInstance(locale));
    }
}
