/*
 * Checks that ChainHandler.handle calls its handlers in the order they were added, stops at the
 * first one that returns false and reports false. It also checks that once that handler is
 * removed, the remaining handlers all run and handle returns true.
 */
package com.dortera.fluttertranso;

import static org.junit.Assert.*;

import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChainHandlerTest {

    @Test
    public void chainStopsAtTheFirstHandlerReturningFalse() {
        StringBuilder calls = new StringBuilder();
        List<IHandler<String>> handlers = Arrays.asList(
                d -> calls.append("1" + d).length() > 0,
                d -> calls.append("2" + d).length() < 0,
                d -> calls.append("3" + d).length() > 0);
        ChainHandler<String> chain = new ChainHandler<String>();
        handlers.forEach(chain::addHandler);
        assertFalse(chain.handle("x"));
        assertEquals("1x2x", calls.toString());
        chain.removeHandler(handlers.get(1));
        assertTrue(chain.handle("y"));
        assertEquals("1x2x1y3y", calls.toString());
        // Keeps the handler list, and with it each lambda, strongly reachable up to this point.
        Reference.reachabilityFence(handlers);
    }
}
