// Stand-in for the maker's licence-verifier library (not available): a product that is not licensed.
package com.ralnoro.util.setinit;

public class ProductNotLicensedException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProductNotLicensedException(String message) {
        super(message);
    }
}
