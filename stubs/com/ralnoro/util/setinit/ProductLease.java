// Stand-in for the maker's licence-verifier library (not available): no lease is ever granted, so every lease is invalid.
package com.ralnoro.util.setinit;

public class ProductLease {
    private ProductLease() {
    }

    public long getLeaseExpirationDuration() throws ProductSetinitException, ProductNotLicensedException {
        throw new ProductNotLicensedException("No product lease is granted.");
    }
}
