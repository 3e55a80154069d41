/*
 * Declares an asynchronous source of per-user post index lists, delivered through callbacks, plus
 * the entry and result types those callbacks carry.
 */
package com.dortera.fluttertranso.weibo;

import com.dortera.fluttertranso.ICallback;

import java.util.List;

public interface IWeiboAgent {
    String getCurrentUserId();

    void getAllWeibos(String uid, ICallback<WeiboIndexResult> callback);

    void getUserWeibos(String uid, ICallback<WeiboIndexResult> callback);

    void getFriendWeibos(String uid, ICallback<WeiboIndexResult> callback);

    class WeiboIndex {
        public long id;
        public long permission;

        private WeiboIndex() {

        }

        /**
         * The only way to build entries, since the constructor is private; protected access still
         * lets classes in this package call it.
         */
        protected static WeiboIndex create(long id, long permission) {
            WeiboIndex result = new WeiboIndex();
            result.id = id;
            result.permission = permission;

            return result;
        }

        /**
         * Equality uses the id alone: entries with the same id and different permissions are
         * equal, so list removal ignores permission.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;
            WeiboIndex weiboIndex = (WeiboIndex) obj;
            return id == weiboIndex.id;
        }

        @Override
        public int hashCode() {
            // Folds the high and low 32 bits of the id together, consistent with equals comparing
            // only id.
            return (int) (id ^ (id >>> 32));
        }

        @Override
        public String toString() {
            return id + ":" + permission;
        }
    }

    /**
     * Pairs a list with a flag set by its producer; WeiboAgent sets it true only when the list was
     * just read from the remote file.
     */
    class WeiboIndexResult {
        private boolean changed;
        private List<WeiboIndex> indexList;

        public WeiboIndexResult(boolean changed, List<WeiboIndex> indexList) {
            this.indexList = indexList;
            this.changed = changed;
        }

        public List<WeiboIndex> getIndexList() {
            return indexList;
        }

        public boolean isChanged() {
            return changed;
        }
    }
}
