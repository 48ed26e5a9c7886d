// Stand-in for the platform's distributed-cache HA policy; the in-memory cache has no replicas to steer.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean failover, boolean readFromSlave) {
    }
}
