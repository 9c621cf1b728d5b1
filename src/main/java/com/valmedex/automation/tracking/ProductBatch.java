/*
 * Represents a quantity of one product from one supplier and one batch, and lets containers merge
 * and split such quantities. add folds a matching batch's quantity into this one after
 * checkBatchMatches has compared the product, supplier and batch ids. removeQuantity either splits
 * off a new batch or hands back this one whole. add and removeQuantity lock on the batch, since
 * both rewrite quantity in place. The four fields are written and read back through GStreamable,
 * with the quantity stored as its string form.
 */
package com.valmedex.automation.tracking;

import com.valmedex.pub.Tools;
import com.valmedex.pub.UM;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.GStreamable;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;
import com.valmedex.util.Locales;

import java.util.List;
import java.util.Objects;

public class ProductBatch implements GStreamable,Comparable<ProductBatch>
{
    String productId;
    String supplierId;
    String batchId;
    /**
     * Mutable: add and removeQuantity replace it, so a batch held by a container changes whenever
     * the container merges into it or takes from it.
     */
    UM.Value quantity;

    // for ObjReader, which creates each batch it reads back before reading its fields
    public ProductBatch()
    {
    }

    public ProductBatch(String productId,String supplierId,String batchId,UM.Value quantity)
    {
        this.productId=productId;
        this.supplierId=supplierId;
        this.batchId=batchId;
        this.quantity=quantity;
    }

    /**
     * Equality follows compareTo, so two batches are equal only when all three ids and the
     * quantity compare as equal; hashCode mixes the same four fields.
     */
    @Override
    public boolean equals(Object obj) {
        if( !( obj instanceof ProductBatch ) )return false;
        ProductBatch pb=(ProductBatch)obj;
        return compareTo(pb)==0;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 97 * hash + Objects.hashCode(this.productId);
        hash = 97 * hash + Objects.hashCode(this.supplierId);
        hash = 97 * hash + Objects.hashCode(this.batchId);
        hash = 97 * hash + Objects.hashCode(this.quantity);
        return hash;
    }

    /**
     * Orders by productId, then supplierId, then batchId, then quantity; compareNoE is consulted
     * only when quantity.compareTo returns 0. quantity must be non-null here, since its compareTo
     * is called directly.
     */
    @Override
    public int compareTo(ProductBatch o)
    {
        int d=Tools.compare(productId,o.productId);
        if( d!=0 )return d;
        d=Tools.compare(supplierId,o.supplierId);
        if( d!=0 )return d;
        d=Tools.compare(batchId,o.batchId);
        if( d!=0 )return d;
        d=quantity.compareTo(o.quantity);
        if( d!=0 )return d;
        return UM.ValueInterface.Oper.compareNoE(quantity, o.quantity);
    }

    public String getProductId()
    {
        return productId;
    }
    public String getSupplierId()
    {
        return supplierId;
    }
    public String getBatchId()
    {
        return batchId;
    }
    public UM.Value getQuantity()
    {
        return quantity;
    }

    /**
     * Adds otherBatch's quantity into this batch and returns the new total. The id check runs
     * first, so a ProductMismatch, SupplierMismatch or BatchMismatch leaves quantity untouched;
     * containers catch those TrackingException subclasses to push a batch instead of merging it.
     */
    public synchronized UM.Value add(ProductBatch otherBatch) throws TrackingException, UM.ConversionException
    {
        checkBatchMatches(otherBatch);
        quantity=UM.ValueInterface.Oper.add(quantity, otherBatch.getQuantity());
        return quantity;
    }


    /**
     * When the remainder would be zero or less, quantity is left as is and this same object is
     * returned, meaning the whole batch is taken; callers tell the two outcomes apart by identity.
     * Otherwise this batch keeps the remainder and a new batch with the same ids holds the removed
     * part. Example: a batch of 10 asked for 4 keeps 6 and returns a new batch of 4; asked for 10
     * or 12 it returns itself, still holding 10.
     */
    public synchronized ProductBatch removeQuantity( UM.Value quantityToRemove ) throws UM.ConversionException
    {
        UM.Value newQ=UM.ValueInterface.Oper.sub(quantity,quantityToRemove);
        if( newQ.getUMValue()<=0 )
        {
            return this;
        }
        else
        {
            quantity=newQ;
            return new ProductBatch(productId, supplierId, batchId, quantityToRemove);
        }
    }

    /**
     * Calls equals on this batch's own productId, so that id must be non-null.
     */
    protected void checkProductMatches(ProductBatch batch) throws ProductMismatch
    {
        if( !getProductId().equals( batch.getProductId() ) )
        {
            // The message holds an English text and, after the ##it= marker, an Italian one, both
            // passed to Locales.string.
            throw new ProductMismatch( Locales.string("The product "+batch.getProductId()+" is different from "+getProductId()+"##it=Il prodotto "+batch.getProductId()+" è differente da "+getProductId()) );
        }
    }

    /**
     * The product is checked first, then the supplier, then the batch, so the first differing id
     * decides which exception is thrown. Unlike the product id, the supplier and batch ids go
     * through Tools.nonNullString on both sides before equals.
     */
    protected void checkBatchMatches( ProductBatch batch ) throws ProductMismatch, SupplierMismatch, BatchMismatch
    {
        checkProductMatches(batch);
        if( !Tools.nonNullString(getSupplierId()).equals( Tools.nonNullString( batch.getSupplierId() ) ) )
        {
            throw new SupplierMismatch( Locales.string("The supplier "+batch.getSupplierId()+" is different from "+getSupplierId()+"##it=Il fornitore "+batch.getSupplierId()+" è differente da "+getSupplierId()) );
        }
        if( !Tools.nonNullString(getBatchId()).equals( Tools.nonNullString( batch.getBatchId() ) ) )
        {
            throw new BatchMismatch( Locales.string("The batch "+batch.getBatchId()+" is different from "+getBatchId()+"##it=Il lotto "+batch.getBatchId()+" è differente da "+getBatchId()) );
        }
    }

    @Override
    public String toString()
    {
        return getQuantity()+" of "+getProductId()+" from "+getSupplierId()+" batch "+getBatchId();
    }
    
    @Override
    public void readFrom(ObjReader r) throws GStreamException {
        r.defaultReadFrom(this);
    }
    
    /**
     * Returns true for the four keys writeTo produces and false for any other. The quantity
     * arrives as a string and is parsed by the UM.Value string constructor, with a UMException
     * wrapped in GStreamException.
     */
    @Override
    public boolean readField(ObjReader r, String key) throws GStreamException {
        if( key.equals("productId") )
        {
            productId=r.getStringV();
            return true;
        }
        else if( key.equals("supplierId") )
        {
            supplierId=r.getStringV();
            return true;
        }
        else if( key.equals("batchId") )
        {
            batchId=r.getStringV();
            return true;
        }
        else if( key.equals("quantity") )
        {
            try {
                quantity=new UM.Value(r.getStringV());
            } catch (UM.UMException ex) {
                throw new GStreamException("quantity UM exception",ex);
            }
            return true;
        }
        return false;
    }
    
    /**
     * No field of a batch is stored as a nested object, so no object-valued key is claimed.
     */
    @Override
    public boolean readField(String key, Object obj) throws GStreamException {
        return false;
    }
    
    /**
     * quantity is written through toString, so that form must be one the UM.Value string
     * constructor in readField accepts.
     */
    @Override
    public void writeTo(ObjWriter w) throws GStreamException {
        w.write("productId", productId);
        w.write("supplierId", supplierId);
        w.write("batchId", batchId);
        w.write("quantity", quantity.toString() );
    }

    
    
    @Override
    public void setContainer(Object container) {
    }

    @Override
    public void discarded() {
    }

    
    /**
     * Signals a removal that ran short: missingQuantity is the part still unmet, and batchList
     * holds the batches already taken. batchList is null with the one-argument constructor.
     */
    public static class OutOfProduct extends Exception
    {
        private final UM.Value missingQuantity;
        private final List<ProductBatch> batchList;

        public OutOfProduct(UM.Value missingQuantity) {
            this.missingQuantity = missingQuantity;
            batchList=null;
        }

        public OutOfProduct(UM.Value missingQuantity, List<ProductBatch> batchList) {
            this.missingQuantity = missingQuantity;
            this.batchList=batchList;
        }

        UM.Value getMissingQuantity() {
            return missingQuantity;
        }

        public List<ProductBatch> getBatchList() {
            return batchList;
        }
    }

    /**
     * All three mismatch exceptions extend TrackingException, so a single catch of
     * TrackingException handles any of them.
     */
    public static class ProductMismatch extends TrackingException
    {
        public ProductMismatch(String msg) {
            super(msg);
        }
    }

    public static class SupplierMismatch extends TrackingException
    {
        public SupplierMismatch(String msg) {
            super(msg);
        }
    }

    public static class BatchMismatch extends TrackingException
    {
        public BatchMismatch(String msg) {
            super(msg);
        }
    }

}
