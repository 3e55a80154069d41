/*
 * Agent for HZHMap records keyed by string ids, sending the ids as HZHStrings. It reads the
 * reply's "result" array and indexes each map in it by its idField value.
 */
package com.dortera.fluttertranso.cache;

import com.telnevan.ICoder;
import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHResponse;
import com.telnevan.model.HZHString;
import com.dortera.fluttertranso.IRequester;

import java.util.HashMap;
import java.util.Map;

public class HZHDataBasedObjectAgent extends AbstractObjectAgent<String, HZHMap> {
    /**
     * Default key field used to match returned maps to requested ids; setIdField changes it.
     */
    protected String idField = "user_id";

    public String getIdField() {
        return idField;
    }

    public void setIdField(String idField) {
        this.idField = idField;
    }

    protected String valueField = "result";

    public HZHDataBasedObjectAgent(ICache<String, HZHMap> cache, IRequester requester, int eventType, String requestType) {
        super(cache, requester);
        this.eventType = eventType;
        this.requestType = requestType;
    }

    @Override
    protected ICoder wrapID(String id) {
        return new HZHString(id);
    }

    protected Map<String, HZHMap> getResult(HZHResponse response) {
        if (response.getCode() != HZHResponse.SUCCESS) {
            return null;
        }

        // A successful response's data is cast to HZHMap, so any other payload type throws.
        HZHMap dl = (HZHMap) response.getData();

        HZHArray al = (HZHArray) dl.get(valueField);

        if (al == null) {
            return null;
        }

        Map<String, HZHMap> map = new HashMap<>();
        for (ICoder o : al.getValue()) {
            if (o instanceof HZHMap) {
                HZHMap m = (HZHMap) o;
                // An element of the array that is not a map is skipped. For two maps with the same
                // id, the later one replaces the earlier.
                map.put(m.getString(idField), m);
            }
        }

        return map;
    }
}
