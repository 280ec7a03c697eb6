package counter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeltaCounterTest {
    @Test
    public void addsDeltasAndWraps() {
        DeltaCounter counter = new DeltaCounter(3);
        counter.add(4);
        counter.add(-2);
        assertEquals(5, counter.getCount());
        counter.setCount(Integer.MAX_VALUE);
        counter.add(1);
        assertEquals(Integer.MIN_VALUE, counter.getCount());
    }
}
