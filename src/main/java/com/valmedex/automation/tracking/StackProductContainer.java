/*
 * Keeps a product's batches in a list used as a stack, with index 0 the oldest batch and the last
 * element the newest. An incoming batch is merged into the top batch when their product, supplier
 * and batch ids match; otherwise it is pushed. Removal takes from the bottom or the top according
 * to productPolicy, splitting a batch when only part of it is needed, and unremoveBatches replays
 * a removal in reverse to restore the list. moveQuantityTo chains removeQuantity with the
 * destination's addBatches and puts the batches back when the destination refuses them.
 * setProductId, addBatches, removeQuantity and unremoveBatches build their events while holding
 * the container's lock and fire them in a finally block after leaving it, so listeners run without
 * the lock and also see changes made before an exception.
 */
package com.valmedex.automation.tracking;

import com.valmedex.pub.UM;
import com.valmedex.util.GStreamable.GStreamException;
import com.valmedex.util.GStreamable.ObjReader;
import com.valmedex.util.GStreamable.ObjWriter;
import com.valmedex.util.Locales;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.EventListenerList;

public class StackProductContainer implements ProductContainer
{
    private ProductContainer.ProductPolicy productPolicy;
    private String productContainerId;
    private UM contentUM;
    /**
     * Null until setProductId or readField sets it; while it is null, checkProductMatches rejects
     * every batch, since equals(null) is false.
     */
    private String productId;
    
    /**
     * The batch objects are held directly, so merges and partial removals change them in place.
     */
    private final ArrayList<ProductBatch> content=new ArrayList<>();
    
    /**
     * Swing's listener list, with each listener stored under the ProductContainerEventListener
     * class key.
     */
    private final EventListenerList eventListenerList=new EventListenerList();
    
    
    public StackProductContainer(ProductPolicy productPolicy, String productContainerId, UM contentUM) {
        this.productPolicy = productPolicy;
        this.productContainerId = productContainerId;
        this.contentUM = contentUM;
    }

    @Override
    public String getProductContainerId() {
        return productContainerId;
    }

    @Override
    public String getProductId() {
        return productId;
    }

    /**
     * The argument must be non-null; the container's own id may be null, and then nothing matches.
     */
    void checkProductMatches(String productId) throws ProductBatch.ProductMismatch
    {
        if( !productId.equals(getProductId()) )
        {
            throw new ProductBatch.ProductMismatch(Locales.string("The product "+productId+" is not compatibile with "+this+" which contains "+getProductId()+"##it=Il prodotto "+productId+" non è compatibile con "+this+" che contiene "+getProductId()));
        }
    }

    @Override
    public void setProductId(String newProductId, boolean forceNonEmptyProductChange) throws ProductBatch.ProductMismatch {
        ProductContainerEvent event=null;
        try {
            synchronized( this )
            {
                // newProductId must be non-null, since equals is called on it; setting the id it
                // already has returns early and fires nothing.
                if( newProductId.equals(productId) )
                {
                    return;
                }
                else
                {
                    // A non-empty container refuses the change unless forced.
                    if( !content.isEmpty() && !forceNonEmptyProductChange )
                    {
                        throw new ProductBatch.ProductMismatch(Locales.string("Can't change the product id of a non empty container##it=Impossibile modificare il prodotto contenuto in un contenitore non vuoto"));
                    }
                    productId=newProductId;
                    event=new ProductContainerEvent(this,ProductContainerEvent.Event.ProductChanged,null);
                }
            }
        }
        finally
        {
            // event stays null on the early return and when the change is refused, so only a real
            // change is announced, and only after the lock is released.
            if( event!=null )
            {
                fireProductContainerEvent(event);
            }
        }
    }
    
    /**
     * Not synchronized; the stored batches keep their own UMs.
     */
    @Override
    public void setContentUM(UM newContentUM) throws UM.ConversionException {
        if( !isEmpty() && !contentUM.canBeAddedTo(newContentUM) )
        {
            throw new UM.ConversionException(Locales.string(this+" is not empty and the new UM "+newContentUM+" cannot be converted to old UM "+contentUM+"##it="+this+" non è vuoto e la nuova UM "+newContentUM+" non può essere convertita nella vecchia UM "+contentUM));
        }
        contentUM=newContentUM;
    }

    /**
     * Sums every batch, starting from zero in contentUM, so an empty container reports 0 in that
     * unit. A ConversionException is rethrown as an unchecked Error; addBatches and
     * unremoveBatches admit only batches whose UM canBeAddedTo contentUM.
     */
    @Override
    public synchronized UM.Value getContainedQuantity() {
        UM.Value q=new UM.Value(0.0,contentUM);
        for( ProductBatch batch : content )
        {
            try
            {
                q=UM.ValueInterface.Oper.add(q, batch.getQuantity());
            }
            catch( UM.ConversionException ce )
            {
                throw new Error(ce);
            }
        }
        return q;
    }

    @Override
    public boolean isEmpty() {
        return content.isEmpty();
    }

    @Override
    public void addBatches(List<ProductBatch> batchList) throws ProductBatch.ProductMismatch, TrackingException {
        ArrayList<ProductContainerEvent> eventList=new ArrayList<>();
        try
        {
            synchronized(this)
            {
                getProductId();
                // Every batch is checked before any is stored, so one wrong product or unit
                // rejects the whole list with no change and no events.
                for( ProductBatch batch : batchList )
                {
                    checkProductMatches( batch.getProductId() );
                    if( !batch.getQuantity().getUM().canBeAddedTo(contentUM) )
                    {
                        throw new TrackingException(Locales.string("Incompatible UM "+batch.getQuantity().getUM()+" with "+this+" UM "+contentUM+"##it=Unità di misura "+batch.getQuantity().getUM()+" incompatibile con quella di "+this+" ("+contentUM+")"));
                    }
                }
                for( ProductBatch batch : batchList )
                {
                    // merge into the top batch when supplier and batch match, otherwise push a new batch
                    TRY_ADD_TO_STACK:
                    {
                        if( !content.isEmpty() )
                        {
                            try
                            {
                                // When the ids differ, add throws a mismatch exception; it is
                                // swallowed and the batch is pushed instead. On a merge the
                                // incoming object is not stored, because its quantity has been
                                // folded into the top batch; on a push the caller's own object
                                // joins the stack. Example: if the top holds 5 from supplier S,
                                // batch B, adding 2 of S/B makes it 7, while 2 of S/C becomes a
                                // new top.
                                content.get(content.size()-1).add(batch);
                                break TRY_ADD_TO_STACK;
                            }
                            catch( TrackingException te )
                            {
                                ;
                            }
                            catch( UM.ConversionException ce )
                            {
                                // Batches handled before this point stay stored and their events
                                // still fire.
                                throw new TrackingException(Locales.string("Uncompatible UMs: ##it=Unità di misura non compatibili: ")+ce.getMessage(),ce);
                            }
                        }
                        {
                            content.add(batch);
                        }
                    }
                    // The event names the incoming batch whether it was merged or pushed.
                    eventList.add(new ProductContainerEvent(this,ProductContainerEvent.Event.BatchAdded,batch));
                }
            }
        }
        finally
        {
            for( ProductContainerEvent event : eventList )
            {
                fireProductContainerEvent(event);
            }
        }
    }

    @Override
    public List<ProductBatch> removeQuantity(UM.Value quantityToRemove) throws ProductBatch.OutOfProduct, TrackingException {
        ArrayList<ProductBatch> batchList=new ArrayList<>();
        ArrayList<ProductContainerEvent> eventList=new ArrayList<>();
        
        // Checked before taking the lock; a zero quantity skips the loop and returns an empty list
        // without events.
        if( quantityToRemove.getUMValue()<0 )
        {
            throw new IllegalArgumentException("Tryed to remove a negative quantity from "+this);
        }
        try
        {
            synchronized(this)
            {
                while( quantityToRemove.getUMValue()>0 )
                {
                    if( content.isEmpty() )
                    {
                        // The batches already taken stay out of the container and travel in the
                        // exception together with the quantity still owed; their BatchRemoved
                        // events still fire.
                        throw new ProductBatch.OutOfProduct(quantityToRemove,batchList);
                    }
                    int removeIndex;
                    switch( productPolicy )
                    {
                        case FIFO:removeIndex=0;break;
                        case LIFO:removeIndex=content.size()-1;break;
                        default: throw new Error("invalid productPolicy "+productPolicy);
                    }                
                    ProductBatch batchToRemoveFrom=content.get(removeIndex);
                    ProductBatch removedBatch;
                    try
                    {
                        removedBatch=batchToRemoveFrom.removeQuantity(quantityToRemove);
                    }
                    catch( UM.ConversionException ce )
                    {
                        throw new TrackingException(Locales.string("Uncompatible UMs: ##it=Unità di misura non compatibili: ")+ce.getMessage(),ce);
                    }
                    batchList.add(removedBatch);
                    eventList.add(new ProductContainerEvent(this,ProductContainerEvent.Event.BatchRemoved,removedBatch));
                    // A different object back means the batch was split: the request is met, and
                    // the batch stays with its remainder. The same object back means the whole
                    // batch was taken, so it is popped and its quantity is subtracted from what is
                    // owed. Example, FIFO with 5 then 3 stored and 6 requested: the 5 is taken
                    // whole, leaving 1 owed; the 3 is then split, keeping 2 and returning a new 1,
                    // so the result is [5, 1].
                    if( removedBatch!=batchToRemoveFrom )
                    {
                        break;
                    }
                    else
                    {
                        content.remove(removeIndex);
                        try
                        {
                            quantityToRemove=UM.ValueInterface.Oper.sub(quantityToRemove,batchToRemoveFrom.getQuantity());
                        }
                        catch( UM.ConversionException ce )
                        {
                            throw new Error(ce);
                        }
                    }
                }
                return batchList;
            }
        }
        finally
        {
            for( ProductContainerEvent event : eventList )
            {
                fireProductContainerEvent(event);
            }
        }
    }

    /**
     * To cancel the removeQuantity operation
     * @param batchList The batches obtained from the last removeQuantity
     * @throws TrackingException 
     */
    @Override
    public void unremoveBatches(List<ProductBatch> batchList) throws ProductBatch.ProductMismatch,TrackingException {
        ArrayList<ProductContainerEvent> eventList=new ArrayList<>();
        try
        {
            synchronized(this)
            {
                // As in addBatches, all batches are checked first, so a bad list changes nothing.
                for( ProductBatch batch : batchList )
                {
                    checkProductMatches( batch.getProductId() );
                    if( !batch.getQuantity().getUM().canBeAddedTo(contentUM) )
                    {
                        throw new TrackingException(Locales.string("Incompatible UM "+batch.getQuantity().getUM()+" with "+this+" UM "+contentUM+"##it=Unità di misura "+batch.getQuantity().getUM()+" incompatibile con quella di "+this+" ("+contentUM+")"));
                    }
                }
                // Going from last to first undoes removeQuantity in reverse. Example, FIFO: from
                // [a, b, c], removing all of a and part of b returns [a, b'] and leaves [b, c]. b'
                // merges back into b at index 0, then a fails to merge with b and is inserted at
                // index 0, giving [a, b, c] again. LIFO does the same at the top.
                for( int i=batchList.size()-1;i>=0;i-- )
                {
                    ProductBatch batch=batchList.get(i);
                    {
                        if( !content.isEmpty() )
                        {
                            ProductBatch batchToTryToInsertTo;
                            switch( productPolicy )
                            {
                                case FIFO:batchToTryToInsertTo=content.get(0);break;
                                case LIFO:batchToTryToInsertTo=content.get(content.size()-1);break;
                                default: throw new Error("invalid productPolicy "+productPolicy);
                            }
                            try
                                {
                                    // On a mismatch the batch stays separate and goes at the end
                                    // removal takes from; a ConversionException stops the loop
                                    // after the earlier batches were already restored.
                                    batchToTryToInsertTo.add(batch);
                                }
                                catch( TrackingException te )
                                {
                                    switch( productPolicy )
                                    {
                                        case FIFO:content.add(0, batch);break;
                                        case LIFO:content.add(batch);break;
                                        default: throw new Error("invalid productPolicy "+productPolicy);
                                    }
                                }
                                catch( UM.ConversionException ce )
                                {
                                    throw new TrackingException(Locales.string("Uncompatible UMs: ##it=Unità di misura non compatibili: ")+ce.getMessage(),ce);
                                }
                        }
                        else
                        {
                            content.add(batch);
                        }
                        eventList.add(new ProductContainerEvent(this,ProductContainerEvent.Event.BatchRemoveUndo,batch));
                    }
                }
            }
        }
        finally
        {
            for( ProductContainerEvent event : eventList )
            {
                fireProductContainerEvent(event);
            }
        }
    }

    /**
     * A shortfall does not stop the move: the batches that could be taken are still handed to
     * destContainer, and the OutOfProduct is thrown only after they were added. Removal and
     * addition each take only their own container's lock, and this container is not locked between
     * them.
     */
    @Override
    public List<ProductBatch> moveQuantityTo(UM.Value quantityToMove,ProductContainer destContainer) throws ProductBatch.OutOfProduct, ProductBatch.ProductMismatch,TrackingException 
    {
        ProductBatch.OutOfProduct oopEx=null;
        List<ProductBatch> movedBatches;
        try
        {
            movedBatches=removeQuantity(quantityToMove);
        }
        catch( ProductBatch.OutOfProduct oop )
        {
            oopEx=oop;
            movedBatches=oop.getBatchList();
        }
        // If the destination rejects the batches, they are put back into this container.
        boolean added=false;
        try
        {
            destContainer.addBatches(movedBatches);
            added=true;
        }
        finally
        {
            // added stays false when addBatches throws anything, so the batches go back through
            // unremoveBatches before the exception propagates; an exception from unremoveBatches
            // replaces the first one. Listeners then see BatchRemoved followed by BatchRemoveUndo.
            if( !added )
            {
                unremoveBatches(movedBatches);
            }
        }
        if( oopEx!=null )throw oopEx;
        return movedBatches;
    }

    /**
     * Unsynchronized; index 0 is the oldest batch.
     */
    public int getBatchStackSize()
    {
        return content.size();
    }
    
    /**
     * Returns the live batch in the stack, so changing it changes the container.
     */
    public ProductBatch getProductBatch( int index )
    {
        return content.get(index);
    }

    /**
     * Prints the total, then each batch from bottom to top numbered from 1, to standard error;
     * only the total is computed under the lock.
     */
    public void dumpStackContainer()
    {
        System.err.println("  content of "+this+" is "+getContainedQuantity()+":");
        int count=0;
        for( ProductBatch batch : content )
        {
            System.err.println("    "+ (++count) + ") " + batch );
        }
    }

    @Override
    public String toString() {
        return "ProductContainer "+getProductContainerId();
    }
    
    @Override
    public void addProductContainerEventListener(ProductContainerEventListener listener) {
        eventListenerList.add(ProductContainerEventListener.class, listener);
    }

    @Override
    public void removeProductContainerEventListener(ProductContainerEventListener listener) {
        eventListenerList.remove(ProductContainerEventListener.class, listener);
    }

    /**
     * getListeners returns a new array, so listeners registered or removed during the call do not
     * affect this pass. An exception from a listener escapes the caller's finally block and skips
     * the remaining listeners and events.
     */
    protected void fireProductContainerEvent( ProductContainerEvent productContainerEvent )
    {
        for( ProductContainerEventListener listener : eventListenerList.getListeners(ProductContainerEventListener.class) )
        {
            listener.productContainerChanged(productContainerEvent);
        }
    }
    
    @Override
    public void readFrom(ObjReader r) throws GStreamException {
        r.defaultReadFrom(this);
    }
    
    /**
     * Scalar fields come through here; contentUM and each stored batch arrive as objects through
     * the other readField.
     */
    @Override
    public boolean readField(ObjReader r, String key) throws GStreamException {
        if( key.equals("productPolicy") )
        {
            productPolicy=r.getEnumV(ProductPolicy.class);
            return true;
        }
        else if( key.equals("productContainerId") )
        {
            productContainerId=r.getStringV();
            return true;
        }
        else if( key.equals("productId") )
        {
            productId=r.getStringV();
            return true;
        }
        return false;
    }
    
    @Override
    public boolean readField(String key, Object obj) throws GStreamException {
        if( key.equals("contentUM") )
        {
            contentUM=(UM)obj;
            return true;
        }
        else if( key.equals("content") )
        {
            // Each content value is appended, and writeTo writes batches from bottom to top under
            // this repeated key. Reading into a container that already holds batches adds to them.
            content.add((ProductBatch)obj);
            return true;
        }
        return false;
    }

    
    @Override
    public void writeTo(ObjWriter w) throws GStreamException {
        w.write("productPolicy", productPolicy );
        w.write("productContainerId", productContainerId );
        w.write("contentUM", contentUM);
        w.write("productId", productId);
        for( ProductBatch batch : content )
        {
            w.write("content",batch);
        }
    }

    @Override
    public void setContainer(Object container) {
    }

    @Override
    public void discarded() {
    }

}
