// Stand-in for the maker's platform-services library (not available): base of search expressions; subclasses add their flags.
package com.ralnoro.services.information;

public class Filter {
    public int getOMRFlags() {
        return 0;
    }
}
