package com.dortera.fluttertranso.services;

import static org.junit.Assert.assertEquals;

import com.dortera.fluttertranso.FlutterTransoPlugin;

import io.flutter.host.FlutterHost;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceTest {
    private FlutterHost host;

    @Before
    public void register() {
        host = new FlutterHost();
        FlutterTransoPlugin.registerWith(host);
    }

    @After
    public void dispose() {
        MyContext.getInstance().dispose();
    }

    @Test
    public void beforeConnectRequestsGet508AndTheClockIsZero() {
        Map<String, Object> args = new HashMap<>();
        args.put("event", 50331649);
        args.put("request", "echo");
        args.put("data", new HashMap<>());
        Map<?, ?> reply = (Map<?, ?>) host.call("requester", "request", args).value;
        assertEquals(508, reply.get("code"));
        assertEquals("not connected", reply.get("error"));
        assertEquals(0L, host.call("requester", "getServerClock", null).value);
    }
}
