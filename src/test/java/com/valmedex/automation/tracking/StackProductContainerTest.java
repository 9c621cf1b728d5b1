/*
 * Tests a container that keeps product batches in a stack. The tests cover which batches a removal
 * takes under FIFO or LIFO, how removed batches are put back, when additions merge or are refused,
 * what a failed move leaves behind, product changes with their events, and a write/read round
 * trip. Most tests start from silo(), which holds flour batch b1 (10 kg) under b2 (5 kg).
 */
package com.valmedex.automation.tracking;

import static org.junit.jupiter.api.Assertions.*;

import com.valmedex.automation.tracking.ProductContainer.ProductContainerEvent;
import com.valmedex.automation.tracking.ProductContainer.ProductPolicy;
import com.valmedex.pub.UM;
import com.valmedex.util.GStreamable.GStreamable.GStreamableUtility;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class StackProductContainerTest {

    /**
     * Every batch gets the same second field "s" and a quantity in kilograms. The assertions
     * compare batches by equals, so two calls with the same arguments are expected to be equal.
     */
    private static ProductBatch batch(String product, String batch, double kg) {
        return new ProductBatch(product, "s", batch, new UM.Value(kg, UM.kg));
    }

    /**
     * The product is set to flour without force, and no exception is thrown because the container
     * is still empty. b1 is then added before b2, so b1 is the older batch.
     */
    private static StackProductContainer silo(ProductPolicy policy) throws TrackingException {
        StackProductContainer c = new StackProductContainer(policy, "silo", UM.kg);
        c.setProductId("flour", false);
        c.addBatches(List.of(batch("flour", "b1", 10), batch("flour", "b2", 5)));
        return c;
    }

    /**
     * Reads the stack from index 0 up to getBatchStackSize. The expected lists put b1 first, so
     * index 0 holds the oldest batch.
     */
    private static List<ProductBatch> content(StackProductContainer c) {
        List<ProductBatch> l = new ArrayList<>();
        for (int i = 0; i < c.getBatchStackSize(); i++)
            l.add(c.getProductBatch(i));
        return l;
    }

    @Test
    public void fifoBatches() throws Exception {
        StackProductContainer c = silo(ProductPolicy.FIFO);
        // FIFO on 12 kg takes all 10 kg of b1 and then 2 kg of b2, leaving 3 kg. unremoveBatches
        // restores b2 to 5 kg and puts b1 back under it. Asking for 100 kg of the 15 kg throws
        // OutOfProduct.
        List<ProductBatch> removed = c.removeQuantity(new UM.Value(12, UM.kg));
        assertEquals(List.of(batch("flour", "b1", 10), batch("flour", "b2", 2)), removed);
        assertEquals(3, c.getContainedQuantity().getUMValue(), 1e-9);
        c.unremoveBatches(removed);
        assertEquals(15, c.getContainedQuantity().getUMValue(), 1e-9);
        assertEquals(List.of(batch("flour", "b1", 10), batch("flour", "b2", 5)), content(c));
        assertThrows(ProductBatch.OutOfProduct.class, () -> c.removeQuantity(new UM.Value(100, UM.kg)));
    }

    @Test
    public void lifoTakesTheNewestAndPutsItBackOnTop() throws Exception {
        StackProductContainer c = silo(ProductPolicy.LIFO);
        // LIFO on 7 kg takes all 5 kg of b2 first, then 2 kg from b1, so the removed list is
        // newest first. Putting them back still gives b1 under b2.
        List<ProductBatch> removed = c.removeQuantity(new UM.Value(7, UM.kg));
        assertEquals(List.of(batch("flour", "b2", 5), batch("flour", "b1", 2)), removed);
        c.unremoveBatches(removed);
        assertEquals(List.of(batch("flour", "b1", 10), batch("flour", "b2", 5)), content(c));
    }

    @Test
    public void aMatchingBatchMergesIntoTheTopAndABadListChangesNothing() throws Exception {
        StackProductContainer c = silo(ProductPolicy.FIFO);
        // A 1 kg batch with the same product and batch as the top batch raises b2 from 5 kg to 6
        // kg instead of adding a third entry.
        c.addBatches(List.of(batch("flour", "b2", 1)));
        assertEquals(List.of(batch("flour", "b1", 10), batch("flour", "b2", 6)), content(c));
        // The list fails on the sugar batch. The total stays at 16 kg afterwards, so the flour b3
        // ahead of it in the list is not kept either. A quantity in metres in a kilogram container
        // is refused, and so is a negative removal.
        assertThrows(ProductBatch.ProductMismatch.class, () -> c.addBatches(List.of(batch("flour", "b3", 1), batch("sugar", "b4", 1))));
        ProductBatch metres = new ProductBatch("flour", "s", "b5", new UM.Value(1, UM.m));
        assertThrows(TrackingException.class, () -> c.addBatches(List.of(metres)));
        assertEquals(16, c.getContainedQuantity().getUMValue(), 1e-9);
        assertThrows(IllegalArgumentException.class, () -> c.removeQuantity(new UM.Value(-1, UM.kg)));
    }

    @Test
    public void runningOutKeepsWhatWasTakenAndAMoveDeliversIt() throws Exception {
        StackProductContainer c = silo(ProductPolicy.FIFO);
        StackProductContainer dest = new StackProductContainer(ProductPolicy.FIFO, "bin", UM.kg);
        dest.setProductId("flour", false);
        // Asking for 20 kg when the source holds 15 kg throws OutOfProduct. The exception carries
        // both batches, taken oldest first. The source ends empty and the destination still
        // receives all 15 kg.
        ProductBatch.OutOfProduct e = assertThrows(ProductBatch.OutOfProduct.class,
                () -> c.moveQuantityTo(new UM.Value(20, UM.kg), dest));
        assertEquals(List.of(batch("flour", "b1", 10), batch("flour", "b2", 5)), e.getBatchList());
        assertTrue(c.isEmpty());
        assertEquals(15, dest.getContainedQuantity().getUMValue(), 1e-9);
    }

    @Test
    public void changingTheProductOfANonEmptyContainerNeedsForce() throws Exception {
        StackProductContainer c = silo(ProductPolicy.FIFO);
        List<ProductContainerEvent.Event> events = new ArrayList<>();
        c.addProductContainerEventListener(ev -> events.add(ev.getEvent()));
        // The failed change without force keeps flour and fires no event. Only the forced change
        // fires, so exactly one ProductChanged event is recorded.
        assertThrows(ProductBatch.ProductMismatch.class, () -> c.setProductId("sugar", false));
        assertEquals("flour", c.getProductId());
        c.setProductId("sugar", true);
        assertEquals("sugar", c.getProductId());
        assertEquals(List.of(ProductContainerEvent.Event.ProductChanged), events);
    }

    @Test
    public void savedContainerReadsBackWithItsBatches() throws Exception {
        StackProductContainer c = silo(ProductPolicy.LIFO);
        StringWriter sw = new StringWriter();
        GStreamableUtility.writeToWriter(sw, c, "silo");
        // All constructor arguments are null here. readFromReader fills in the id, the product,
        // the batches and the policy.
        StackProductContainer read = new StackProductContainer(null, null, null);
        GStreamableUtility.readFromReader(new StringReader(sw.toString()), read, "silo");
        assertEquals("silo", read.getProductContainerId());
        assertEquals("flour", read.getProductId());
        assertEquals(content(c), content(read));
        // Removing 5 kg returns b2, the newest batch, so the LIFO policy survived the round trip.
        assertEquals(batch("flour", "b2", 5), read.removeQuantity(new UM.Value(5, UM.kg)).get(0));
    }

    @Test
    public void aMoveTheDestinationRefusesLeavesTheStockWhereItWas() throws Exception {
        StackProductContainer c = silo(ProductPolicy.FIFO);
        StackProductContainer sugar = new StackProductContainer(ProductPolicy.FIFO, "bin", UM.kg);
        sugar.setProductId("sugar", false);
        // The sugar bin refuses flour with ProductMismatch. The source keeps both batches
        // unchanged and the bin stays empty.
        assertThrows(ProductBatch.ProductMismatch.class, () -> c.moveQuantityTo(new UM.Value(12, UM.kg), sugar));
        assertEquals(List.of(batch("flour", "b1", 10), batch("flour", "b2", 5)), content(c));
        assertTrue(sugar.isEmpty());
    }
}
