// Stand-in for the maker's licence-verifier library (not available): its verifier refuses every licence, always.
package com.ralnoro.util.setinit;

import java.net.URL;
import java.util.Date;

public class Setinit {
    /**
     * The licence at url is not read: without the maker's verifier no licence can be checked,
     * so the returned verifier licenses no product.
     */
    public static SetinitVerifierInterface getSetinitValidator(URL url) throws ProductNotLicensedException {
        return new RefusingVerifier();
    }

    private static class RefusingVerifier implements SetinitVerifierInterface {
        public ProductLease[] leaseProducts(LeasableProduct[] products, long duration) throws ProductNotLicensedException {
            throw new ProductNotLicensedException("Product " + products[0] + " is not licensed.");
        }

        public boolean isProductLicensed(LeasableProduct product) throws ProductNotLicensedException {
            return false;
        }

        public int getWarningPeriod() throws ProductSetinitException, ProductNotLicensedException {
            throw new ProductSetinitException("No licence can be verified.");
        }

        public Date getProductExpirationDate(LeasableProduct product) throws ProductSetinitException, ProductNotLicensedException {
            throw new ProductNotLicensedException("Product " + product + " is not licensed.");
        }
    }
}
