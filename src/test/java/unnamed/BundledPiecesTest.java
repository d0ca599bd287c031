/*
 * Checks several small classes on their own: segment linking, slot array growth, set order,
 * wrapper iterables, provider sources, model factory kinds, and a serializable start parameter.
 * Each test builds fresh objects and shares no state with the others.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dexterous.flutterlocalnotifications.models.NotificationDetails;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kotlin.UninitializedPropertyAccessException;
import org.junit.Test;

public class BundledPiecesTest {
    @Test
    public void segmentFactoryLinksNewSegmentAfterPrevious() {
        SemaphoreSegment previous = new SemaphoreSegment(4, null, 0);
        // invoke takes the new id and the previous segment, and the result must keep both.
        SemaphoreSegment segment = (SemaphoreSegment) SegmentFactory.INSTANCE.invoke(5L, previous);
        assertEquals(5, segment.id);
        assertSame(previous, segment.prev);
    }

    @Test
    public void slotArrayGrowsAndKeepsEarlierSlots() {
        Slot a = new Slot() {}, b = new Slot() {}, c = new Slot() {};
        ConcurrentSlotArray array = new ConcurrentSlotArray(4);
        array.put(1, a);
        array.put(5, b);
        // The sizes fit growth to the larger of twice the size and index plus one. Capacity 4
        // grows to 8 for index 5, and 8 grows to 21 for index 20. Further down, 0 grows to 1 for
        // index 0.
        assertEquals(8, array.size());
        array.put(20, c);
        assertEquals(21, array.size());
        assertSame(a, array.get(1));
        assertSame(b, array.get(5));
        assertSame(c, array.get(20));
        // Index 30 lies beyond size 21, yet reading it gives null rather than throwing.
        assertNull(array.get(30));
        ConcurrentSlotArray empty = new ConcurrentSlotArray(0);
        empty.put(0, a);
        assertEquals(1, empty.size());
    }

    @Test
    public void setsKeepFirstSeenOrder() {
        assertEquals(Collections.emptySet(), SetsKt.setOf());
        assertEquals(Collections.singleton(7), SetsKt.setOf(7));
        // A duplicate keeps the place of its first occurrence, so 3, 1, 3, 2 gives 3, 1, 2.
        assertEquals(Arrays.asList(3, 1, 2), new ArrayList<>(SetsKt.setOf(3, 1, 3, 2)));
        assertEquals(Arrays.asList(2, 1, 3), new ArrayList<>(SetsKt.plus(SetsKt.setOf(2, 1), Arrays.asList(1, 3))));
        Iterable<Integer> notACollection = () -> Arrays.asList(4, 2).iterator();
        // plus accepts a plain Iterable as well as a Collection. Elements already present are
        // skipped, and new ones are appended in their order.
        assertEquals(Arrays.asList(2, 1, 4), new ArrayList<>(SetsKt.plus(SetsKt.setOf(2, 1), notACollection)));
    }

    @Test
    public void wrapperIterableKinds() {
        WrapperIterable wrapping = new WrapperIterable(0, Arrays.asList("a", "b"));
        List<Object> items = new ArrayList<>();
        for (Object item : wrapping) items.add(item);
        assertEquals(Arrays.asList("a", "b"), items);
        // Kind 0 wraps an Iterable and gives a new iterator on each call. Kind 1 wraps an iterator
        // and returns that same iterator every time, so it can be walked through only once.
        assertNotSame(wrapping.iterator(), wrapping.iterator());
        Iterator<String> iterator = Arrays.asList("c").iterator();
        WrapperIterable given = new WrapperIterable(1, iterator);
        assertSame(iterator, given.iterator());
        assertSame(iterator, given.iterator());
    }

    @Test
    public void providerSourceKinds() {
        DataHub hub = new DataHub();
        hub.source = "source";
        assertEquals("source", new ProviderSource(hub, 0).provide());
        ProviderSource operations = new ProviderSource(hub, 1);
        // Kind 1 reads the hub's lateinit dataOperations. Reading it before assignment throws
        // Kotlin's exception, whose message names the property.
        UninitializedPropertyAccessException e = assertThrows(UninitializedPropertyAccessException.class, operations::provide);
        assertEquals("lateinit property dataOperations has not been initialized", e.getMessage());
        hub.dataOperations = new DataOperations();
        assertSame(hub.dataOperations, operations.provide());
    }

    @Test
    public void modelFactoryTypes() {
        StateHolder active = new ModelFactory(0).create(StateHolder.class);
        // The factory's kind picks the class: 0 gives an ActiveState with active set, and 2 gives
        // a DefaultState, for the same model class.
        assertTrue(active instanceof ActiveState && ((ActiveState) active).active);
        assertTrue(new ModelFactory(2).create(StateHolder.class) instanceof DefaultState);
    }

    @Test
    public void foregroundServiceStartParameterPrintsAndSerializes() throws Exception {
        NotificationDetails details = new NotificationDetails();
        ForegroundServiceStartParameter parameter = new ForegroundServiceStartParameter(details, 1, new ArrayList<>(Arrays.asList(1, 8)));
        // toString embeds the details' own toString, so the expected text is built from details
        // the same way.
        assertEquals("ForegroundServiceStartParameter{notificationData=" + details + ", startMode=1, foregroundServiceTypes=[1, 8]}", parameter.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(parameter);
        }
        // A round trip through Java serialization must keep the start mode, the list of types and
        // the class of the details.
        ForegroundServiceStartParameter copy = (ForegroundServiceStartParameter) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(1, copy.startMode);
        assertEquals(Arrays.asList(1, 8), copy.foregroundServiceTypes);
        assertTrue(copy.notificationData instanceof NotificationDetails);
    }
}
