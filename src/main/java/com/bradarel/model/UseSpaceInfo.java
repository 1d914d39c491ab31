package com.bradarel.model;

/**
 * Reply of the used-space call: the nested result and the user's used and total space.
 */
public class UseSpaceInfo {
    private Result result;
    private Info info;

    public Result getResult() {
        return result;
    }

    public Info getInfo() {
        return info;
    }

    public static class Info {
        /** Bytes in use. */
        private long useSpaceSize;
        /** Bytes allowed; 0 means no limit. */
        private long totalSpaceSize;

        public long getUseSpaceSize() {
            return useSpaceSize;
        }

        public long getTotalSpaceSize() {
            return totalSpaceSize;
        }
    }
}
