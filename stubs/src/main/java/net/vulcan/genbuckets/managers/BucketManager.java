// Stand-in for the GenBuckets API (net.vulcan.genbuckets.managers.BucketManager): only the bucket types FactionsKore reads.
package net.vulcan.genbuckets.managers;

public class BucketManager {

    /** The kinds of gen bucket. */
    public enum Type {
        VERTICAL, HORIZONTAL, INFINITEBLOCK
    }

    /** A gen bucket of one kind. */
    public static class Gen {
        private final Type type;

        public Gen(Type type) {
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }
}
