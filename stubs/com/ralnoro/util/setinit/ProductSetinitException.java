// Stand-in for the maker's licence-verifier library (not available): a licence that cannot be read or checked.
package com.ralnoro.util.setinit;

public class ProductSetinitException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProductSetinitException(String message) {
        super(message);
    }
}
