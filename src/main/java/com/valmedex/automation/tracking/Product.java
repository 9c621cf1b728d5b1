/*
 * Declares the single operation a tracked product offers: reporting its product identifier string.
 */
package com.valmedex.automation.tracking;

public interface Product
{
    String getProductId();
}
