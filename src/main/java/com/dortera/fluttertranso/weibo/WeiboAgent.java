/*
 * Fetches per-user lists of post ids with permission values from files under a base URL, caching
 * both the lists and the downloaded checksums in an ICache. Each list request first downloads the
 * checksum file; on a match the cached list is served, otherwise, or when nothing is cached, the
 * binary index file is read and stored. The friend view filters the "p" list by positive
 * permission. The per-user view first obtains the viewer's permission for the target, from cache
 * or an IRequester round trip, then filters the "s" list with authorize. Pending permission
 * requests stay in fetching until their response arrives.
 */
package com.dortera.fluttertranso.weibo;

import android.util.Log;

import com.telnevan.model.HZHArray;
import com.telnevan.model.HZHError;
import com.telnevan.model.HZHMap;
import com.telnevan.model.HZHResponse;
import com.telnevan.util.HZHArrayUtil;
import com.telnevan.util.StringUtils;
import com.dortera.fluttertranso.ICallback;
import com.dortera.fluttertranso.IRequester;
import com.dortera.fluttertranso.RequestEvent;
import com.dortera.fluttertranso.cache.ICache;
import com.dortera.fluttertranso.util.HttpDownloader;
import com.dortera.fluttertranso.util.IDownloader;
import com.dortera.fluttertranso.util.Utils;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WeiboAgent implements IWeiboAgent {
    /**
     * Event type and request name sent with each permission query built in getUserPermission.
     */
    public static final int WEIBO_PERMISSION_QUERY_EVENT_TYPE = 0x03060001;

    public static final String WEIBO_PERMISSION_QUERY_REQUEST_TYPE = "queryAuthority";

    /**
     * Holds three kinds of entry: checksums (weibo_last_update_), lists (weibo_all_) and
     * permission responses (permission_cache_).
     */
    private ICache<String, HZHMap> cache;
    private IRequester requester;
    protected IDownloader downloader;

    protected String baseUrlForIndexFile;
    protected String idField = "id";
    protected String valueField = "result";

    protected String currentUserId;
    /**
     * In-flight permission handlers; each one removes itself when its result or error arrives.
     */
    private final List<FetchPermissionHandler> fetching = Collections.synchronizedList(new ArrayList<FetchPermissionHandler>());

    @Override
    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(String currentUserId) {
        this.currentUserId = currentUserId;
    }

    public WeiboAgent(ICache<String, HZHMap> cache, IRequester requester,
                      String baseUrlForIndexFile) {
        this.cache = cache;
        this.requester = requester;
        if (StringUtils.isEmpty(baseUrlForIndexFile)) {
            throw new InvalidParameterException("baseUrlForIndexFile can't be empty");
        }
        this.baseUrlForIndexFile = baseUrlForIndexFile;
        // Normalises the base so buildFilePath can append path segments directly.
        if (!this.baseUrlForIndexFile.endsWith("/")) {
            this.baseUrlForIndexFile += "/";
        }
        downloader = new HttpDownloader();
    }

    /**
     * Builds base + last three characters of userId + "/" + userId + "." + prefix + ".ids", plus
     * ".md5" for the checksum file; e.g. base "idx/", user "1234567", prefix "p", md5 true gives
     * "idx/567/1234567.p.ids.md5". userId needs at least three characters or substring throws.
     */
    protected String buildFilePath(String userId, String prefix, boolean md5) {
        StringBuilder sb = new StringBuilder(baseUrlForIndexFile);
        sb.append(userId.substring(userId.length() - 3));
        sb.append("/");
        sb.append(userId);
        sb.append(".");
        sb.append(prefix);
        sb.append(".ids");
        if (md5) {
            sb.append(".md5");
        }

        return sb.toString();
    }

    /**
     * The new checksum is written to the cache here, before the index it belongs to is fetched, so
     * the cached index is dropped with it: should the fetch fail, the next call fetches again.
     */
    protected void checkIfRemoteSideUpdated(String uid, String prefix, ICallback<MD5CheckResult> cb) {
        final String key = "weibo_last_update_" + uid + "_" + prefix;
        HZHMap mapMD5 = cache.get(key);
        // Without a cached entry a fresh map is seeded, so getString and the later put have a map
        // to work on.
        if (mapMD5 == null) {
            mapMD5 = new HZHMap();
            mapMD5.put("md5", "");
        }
        final HZHMap finalMapMD5 = mapMD5;
        final String lastMD5 = mapMD5.getString("md5");
        final String url = buildFilePath(uid, prefix, true);
        downloader.downloadText(url, new ICallback<String>() {
            @Override
            public void onResult(String s) {
                // A null download counts as a change and null is stored as the checksum; the
                // cached list is deleted with it, so getWeibos goes remote.
                if (s != null && s.equals(lastMD5)) {
                    cb.onResult(MD5CheckResult.nochange());
                } else {
                    finalMapMD5.put("md5", s);
                    cache.delete("weibo_all_" + uid + "_" + prefix);
                    cache.put(key, finalMapMD5);
                    cb.onResult(MD5CheckResult.changed(s));
                }
            }

            @Override
            public void onError(Throwable e, Object extra) {
                Log.e("WeiboAgent", "failed to get md5 file for weibo index", e);
                cb.onResult(MD5CheckResult.nochange());
            }
        });
    }

    @Override
    public void getAllWeibos(String uid, ICallback<WeiboIndexResult> callback) {
        getWeibos(uid, "p", callback);
    }

    protected void getWeibos(String uid, String prefix, ICallback<WeiboIndexResult> cb) {
        checkIfRemoteSideUpdated(uid, prefix, new ICallback<MD5CheckResult>() {
            @Override
            public void onResult(MD5CheckResult r) {
                // A true result means the checksum changed and the cached list was already
                // deleted, so only a remote read can answer.
                if (r.result) {
                    getWeibosFromRemote(uid, prefix, cb);
                } else {
                    List<WeiboIndex> list = getWeiboFromCache(uid, prefix);
                    if (list != null) {
                        cb.onResult(new WeiboIndexResult(false, list));
                    } else {
                        getWeibosFromRemote(uid, prefix, cb);
                    }
                }
            }

            @Override
            public void onError(Throwable e, Object extra) {
                cb.onError(e, extra);
            }
        });
    }

    protected List<WeiboIndex> getWeiboFromCache(String uid, String prefix) {
        String key = "weibo_all_" + uid + "_" + prefix;
        HZHMap weiboMap = cache.get(key);
        if (weiboMap != null) {
            return extractWeiboIndexFromHZHData(weiboMap);
        }

        return null;
    }

    /**
     * Rebuilds entries from the parallel ids and permissions arrays that saveWeiboToCache writes;
     * entry i pairs ids[i] with permissions[i], so permissions must be at least as long as ids.
     * Returns null when there is no ids key.
     */
    protected List<WeiboIndex> extractWeiboIndexFromHZHData(HZHMap weiboMap) {
        if (weiboMap != null && weiboMap.containsKey("ids")) {
            HZHArray weiboIds = (HZHArray) weiboMap.get("ids");
            HZHArray weiboPermission = (HZHArray) weiboMap.get("permissions");
            List<WeiboIndex> weiboIndices = new ArrayList<>();
            Long[] ids = weiboIds.toArray(Long.class);
            Long[] permissions = weiboPermission.toArray(Long.class);
            for (int i = 0; i < ids.length; ++i) {
                weiboIndices.add(WeiboIndex.create(ids[i], permissions[i]));
            }
            return weiboIndices;
        } else {
            return null;
        }
    }

    /**
     * Stores the list as two parallel long arrays in list order, the shape
     * extractWeiboIndexFromHZHData reads back, replacing any earlier list under the key.
     */
    protected void saveWeiboToCache(List<WeiboIndex> result, String uid, String prefix) {
        String key = "weibo_all_" + uid + "_" + prefix;
        HZHMap weiboMap = new HZHMap();
        List<Long> indexList = new ArrayList<>();
        List<Long> permissionList = new ArrayList<>();
        for (WeiboIndex index : result) {
            indexList.add(index.id);
            permissionList.add(index.permission);
        }
        weiboMap.put("ids", HZHArrayUtil.toHZHLongArray(indexList));
        weiboMap.put("permissions", HZHArrayUtil.toHZHLongArray(permissionList));
        cache.put(key, weiboMap);
    }

    /**
     * Reads the index synchronously on the calling thread as big-endian pairs of longs (id,
     * permission), stopping at a pair with -1 in either field or at end of stream. Example: pairs
     * (5,1), (7,0), (-5,9), (-1,0) add 5, add 7, remove 5, then stop, leaving [7].
     */
    protected void getWeibosFromRemote(final String uid, String prefix, final ICallback<WeiboIndexResult> callback) {
        String filePath = buildFilePath(uid,prefix,false);
        List<WeiboIndex> list = new ArrayList<>();
        try {
            try (DataInputStream in = new DataInputStream(downloader.getStream(filePath))) {
                while (true) {
                    long id = in.readLong();
                    long permission = in.readLong();
                    if (id == -1 || permission == -1) {
                        break;
                    }
                    // a negative id removes a previously listed entry
                    if (id < 0) {
                        // Removal matches by id alone through WeiboIndex.equals, so the permission
                        // read here has no effect; only the first match is removed, and an absent
                        // id changes nothing.
                        list.remove(WeiboIndex.create(Math.abs(id), permission));
                    } else {
                        list.add(WeiboIndex.create(id, permission));
                    }
                }
            } catch (EOFException e) {

            }
        } catch (IOException e) {
            callback.onError(e, null);
            return;
        } catch (NullPointerException e) {
            callback.onError(new Exception("NO web index data"), null);
            return;
        }

        // Reversed before caching, so both cached and returned lists run opposite to file order;
        // e.g. file order [3, 8] is delivered as [8, 3].
        Collections.reverse(list);
        saveWeiboToCache(list, uid, prefix);
        callback.onResult(new WeiboIndexResult(true, list));
    }

    @Override
    public void getFriendWeibos(final String uid, final ICallback<WeiboIndexResult> cb) {
        getAllWeibos(uid, new ICallback<WeiboIndexResult>() {
            @Override
            public void onResult(WeiboIndexResult result) {
                List<WeiboIndex> indexList = new ArrayList<>();
                for (WeiboIndex idx : result.getIndexList()) {
                    // Keeps only entries with a positive permission, dropping zero and negative
                    // values; the changed flag of the "p" list passes through unchanged.
                    if (idx.permission > 0) {
                        indexList.add(idx);
                    }
                }
                cb.onResult(new WeiboIndexResult(result.isChanged(), indexList));
            }

            @Override
            public void onError(Throwable e, Object extra) {
                cb.onError(e, extra);
            }
        });
    }

    protected void getUserPermission(String uid, ICallback<Long> callback) {
        // Keyed by both viewer and target, so each viewer's answer is cached separately. A cache
        // hit answers before this method returns; otherwise the answer arrives through
        // FetchPermissionHandler.
        String key = "permission_cache_" + currentUserId + "_" + uid;
        HZHMap cacheData = cache.get(key);
        if (cacheData != null) {
            callback.onResult(cacheData.getLong("result"));
        } else {
            HZHMap data = new HZHMap();
            data.put("user_id", uid);
            RequestEvent event = new RequestEvent(WEIBO_PERMISSION_QUERY_EVENT_TYPE,
                    WEIBO_PERMISSION_QUERY_REQUEST_TYPE, data);
            // FetchPermissionHandler unpacks this as tag[0] (cache key) and tag[1] (caller
            // callback), so the order must match.
            event.setTag(new Object[]{key, callback});
            // the requester holds the handler weakly: kept in fetching until its response
            FetchPermissionHandler handler = new FetchPermissionHandler(event, this);
            fetching.add(handler);
            requester.send(event, new WeakReference<>((ICallback<HZHResponse>) handler));
        }
    }

    @Override
    public void getUserWeibos(final String targetUid, final ICallback<WeiboIndexResult> cb) {
        getUserPermission(targetUid, new ICallback<Long>() {
            @Override
            public void onResult(final Long userPermission) {
                // The target's "s" list is requested only after the permission arrives, and each
                // entry is kept when authorize accepts it against that permission.
                getWeibos(targetUid, "s", new ICallback<WeiboIndexResult>() {
                    @Override
                    public void onResult(WeiboIndexResult result) {
                        List<WeiboIndex> indexList = new ArrayList<>();
                        for (WeiboIndex idx : result.getIndexList()) {
                            if (authorize(idx.permission, userPermission)) {
                                indexList.add(idx);
                            }
                        }
                        cb.onResult(new WeiboIndexResult(result.isChanged(), indexList));
                    }

                    @Override
                    public void onError(Throwable e, Object extra) {
                        cb.onError(e, extra);
                    }
                });
            }

            @Override
            public void onError(Throwable e, Object extra) {
                cb.onError(e, extra);
            }
        });
    }

    /**
     * ANDs the two masks, then takes the top three bits (signed shift) and adds 1 when result << 3
     * is positive. It keeps bits 0 and 2 and accepts only exactly 1. Example: 0b11 & 0b01 = 1; 1
     * >> 61 = 0; 1 << 3 = 8 > 0 adds 1; 1 & 5 = 1, so true. An AND of zero gives 0, so false.
     */
    public boolean authorize(long weiboPermission, long userPermission) {
        long result = weiboPermission & userPermission;
        result = (result >> 61) + (result << 3 > 0 ? 1 : 0);
        result &= 5; // (5 =0b101)
        return result == 1;
    }

    /**
     * newMD5 is set only by changed(); result is the flag getWeibos branches on.
     */
    protected static class MD5CheckResult {
        public String newMD5;
        public boolean result;

        public static MD5CheckResult nochange() {
            MD5CheckResult ret = new MD5CheckResult();
            ret.result = false;
            return ret;
        }

        public static MD5CheckResult changed(String newMD5) {
            MD5CheckResult ret = new MD5CheckResult();
            ret.result = true;
            ret.newMD5 = newMD5;
            return ret;
        }
    }

    /**
     * Answers one permission query. It unpacks the cache key and caller callback from the event
     * tag, caches a successful response map and passes on its result value, or turns a failure
     * code into an HZHError.
     */
    private static class FetchPermissionHandler implements ICallback<HZHResponse> {
        private RequestEvent requestEvent;
        private WeiboAgent host;

        private FetchPermissionHandler(RequestEvent event, WeiboAgent h) {
            this.requestEvent = event;
            this.host = h;
        }

        @Override
        public void onResult(HZHResponse resp) {
            // Removing itself first drops the agent's strong reference whatever the outcome.
            host.fetching.remove(this);
            Object[] tag = (Object[]) requestEvent.getTag();
            String key = (String) tag[0];
            ICallback<Long> cb = (ICallback<Long>) tag[1];
            if (resp.getCode() == HZHResponse.SUCCESS) {
                HZHMap map = (HZHMap) resp.getData();
                Long permission = map.getLong("result");
                // The last argument is 24 * 3600 * 1000 = 86,400,000 ms, one day in milliseconds.
                host.cache.put(key, map, 24 * 3600 * 1000L);
                cb.onResult(permission);
            } else {
                cb.onError(new HZHError(resp.getCode(), Utils.Companion.getErrorMessage(resp)), null);
            }
        }

        @Override
        public void onError(Throwable e, Object extra) {
            host.fetching.remove(this);
            Object[] tag = (Object[]) requestEvent.getTag();
            ((ICallback<Long>) tag[1]).onError(e, extra);
        }
    }
}
