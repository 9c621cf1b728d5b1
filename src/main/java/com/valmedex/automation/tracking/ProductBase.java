/*
 * Looks up a product of type P from its product identifier string.
 */
package com.valmedex.automation.tracking;

public interface ProductBase<P extends Product> {

    P getProduct( String productId );

}
