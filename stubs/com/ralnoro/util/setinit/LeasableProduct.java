// Stand-in for the maker's licence-verifier library (not available): names a product to be licensed.
package com.ralnoro.util.setinit;

public class LeasableProduct {
    private String m_product;

    public LeasableProduct(String product) {
        m_product = product;
    }

    public String toString() {
        return m_product;
    }
}
