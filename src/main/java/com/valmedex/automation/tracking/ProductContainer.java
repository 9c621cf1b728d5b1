/*
 * Defines a container that holds quantities of a single product as ProductBatch entries, measured
 * in a content unit. Batches go in with addBatches and come out with removeQuantity.
 * unremoveBatches puts removed batches back, and moveQuantityTo combines removal here with
 * addition to another container. Changes can be reported to registered listeners as
 * ProductContainerEvent objects, and containers are GStreamable, so they can be written and read
 * back.
 */
package com.valmedex.automation.tracking;

import com.valmedex.pub.UM;
import com.valmedex.util.GStreamable.GStreamable;

import java.util.EventListener;
import java.util.List;

public interface ProductContainer extends GStreamable
{
/**
 * Chooses the end batches are taken from: in StackProductContainer, FIFO takes the oldest batch
 * first and LIFO the newest.
 */
public enum ProductPolicy { FIFO, LIFO }
    
    String getProductContainerId();
    
    String getProductId();
    UM.Value getContainedQuantity();
    boolean isEmpty();

    /**
     * forceNonEmptyProductChange allows the product change even while batches are held; without it
     * StackProductContainer refuses the change.
     */
    void setProductId(String newProductId, boolean forceNonEmptyProductChange) throws ProductBatch.ProductMismatch;
    void setContentUM(UM newContentUM) throws UM.ConversionException;
    
    void addBatches(List<ProductBatch> batchList) throws ProductBatch.ProductMismatch,TrackingException;
    List<ProductBatch> removeQuantity(UM.Value quantityToRemove) throws ProductBatch.OutOfProduct,TrackingException;
    void unremoveBatches(List<ProductBatch> batchList) throws ProductBatch.ProductMismatch,TrackingException;
    List<ProductBatch> moveQuantityTo(UM.Value quantityToMove,ProductContainer destContainer) throws ProductBatch.OutOfProduct,ProductBatch.ProductMismatch,TrackingException;
    
    void addProductContainerEventListener(ProductContainerEventListener listener);
    void removeProductContainerEventListener(ProductContainerEventListener listener);
    
    /**
     * Immutable record of one change: the container, the kind of change and the batch concerned.
     * StackProductContainer passes a null batch for ProductChanged.
     */
    public static class ProductContainerEvent
    {
        public static enum Event { BatchAdded, BatchRemoved, BatchRemoveUndo, ProductChanged };

        private final ProductContainer productContainer;
        private final Event event;
        private final ProductBatch productBatch;

        public ProductContainerEvent(ProductContainer productContainer,Event event, ProductBatch productBatch) {
            this.productContainer = productContainer;
            this.event = event;
            this.productBatch = productBatch;
        }

        public ProductContainer getProductContainer() {
            return productContainer;
        }

        public Event getEvent() {
            return event;
        }
        
        public ProductBatch getBatch() {
            return productBatch;
        }

        @Override
        public String toString() {
            return "ProductContainerEvent cont="+productContainer+", event="+event+", productBatch="+productBatch;
        }
    }

    public interface ProductContainerEventListener extends EventListener
    {
        public void productContainerChanged(ProductContainerEvent productContainerEvent);
    }
}
