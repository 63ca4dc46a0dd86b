// Stand-in for the maker's licence-verifier library (not available): what a licence verifier answers.
package com.ralnoro.util.setinit;

import java.util.Date;

public interface SetinitVerifierInterface {
    ProductLease[] leaseProducts(LeasableProduct[] products, long duration) throws ProductNotLicensedException;

    boolean isProductLicensed(LeasableProduct product) throws ProductNotLicensedException;

    int getWarningPeriod() throws ProductSetinitException, ProductNotLicensedException;

    Date getProductExpirationDate(LeasableProduct product) throws ProductSetinitException, ProductNotLicensedException;
}
