/*
 * Stand-in for the Flutter engine as a program: under Robolectric it registers the plugin through FlutterHost and
 * runs the commands read from standard input (see shared/JOBS.md, "The Flutter host stand-in"):
 *   CHANNEL METHOD [JSON] | listen CHANNEL | cancel CHANNEL | permissions grant|deny | sleep MS | # comment
 * Run: mvn -q -B test-compile exec:java@host   (main class and test classpath are set in the pom)
 */
package io.flutter.host;

import com.dortera.fluttertranso.FlutterTransoPlugin;

import io.flutter.plugin.common.EventChannel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@RunWith(RobolectricTestRunner.class)
public class HostMain {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(HostMain.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * JSON as Flutter's codec hands it over: object to Map, array to List, whole numbers to Integer (Long past int
     * range), others to Double.
     */
    static Object fromJson(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    static String toJson(Object value) {
        Object json = JSONObject.wrap(value);
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    @Test
    public void run() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; )
                    lines.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        FlutterHost host = new FlutterHost();
        FlutterTransoPlugin.registerWith(host);
        System.out.println("registered");
        for (String line; ; ) {
            while ((line = lines.poll()) == null)
                host.runLooper(5);
            if (line == END)
                break;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] parts = line.split("\\s+", 3);
            try {
                command(host, parts);
            } catch (Exception e) {
                System.out.println(line + " -> failed " + e);
            }
        }
    }

    private void command(FlutterHost host, String[] parts) throws Exception {
        final String name = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "sleep":
                host.runLooper(Long.parseLong(name));
                break;
            case "permissions":
                System.out.println("permissions " + name + " -> finishing " + host.permissions("grant".equals(name)));
                break;
            case "listen":
                host.listen(name, new EventChannel.EventSink() {
                    public void success(Object event) {
                        System.out.println(name + " " + toJson(event));
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        System.out.println(name + " error " + errorCode + " " + errorMessage);
                    }

                    public void endOfStream() {
                        System.out.println(name + " end");
                    }
                });
                break;
            case "cancel":
                host.cancel(name);
                break;
            default:
                Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                FlutterHost.Reply reply = host.call(parts[0], name, arguments);
                System.out.println(parts[0] + "." + name + " -> " + ("success".equals(reply.kind) ? "success " + toJson(reply.value) : reply.toString()));
        }
    }
}
