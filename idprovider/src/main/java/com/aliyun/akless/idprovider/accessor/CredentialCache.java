/*
 * Keeps one credential per key in memory, loading a missing one on first request and reloading
 * every stored key in the background on a fixed delay. The loader receives the key and a timeout
 * in milliseconds: get passes the caller's timeout, and the timer passes refreshTimeoutMs. A
 * failed background reload logs a warning and keeps the previous value. Nothing in the class
 * removes entries.
 */
package com.aliyun.akless.idprovider.accessor;

import com.aliyun.akless.idprovider.utils.ProcUtil;
import com.aliyun.akless.idprovider.utils.config.Config;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialCache<K, V> {

    private static final Logger logger = LoggerFactory.getLogger(CredentialCache.class);

    private final BiFunction<K, Long, V> credentialRefresher;

    private Map<K, V> credentialCaches = new ConcurrentHashMap<>();

    /**
     * Static, so stat reports successful scheduled reloads summed over all caches in the process,
     * not just this one.
     */
    private static AtomicLong refreshCounter = new AtomicLong(0);

    private static final long defaultRefreshIntervalMilliSeconds = 60_000L;

    public CredentialCache(String source, BiFunction<K, Long, V> credentialRefresher, long refreshInterval, long refreshTimeoutMs) {
        this.credentialRefresher = credentialRefresher;
        // Each cache gets its own timer on a daemon thread, so the timer does not keep the JVM
        // alive. With the default interval the first reload runs 60000 ms after construction, and
        // each later one runs about 60000 ms after the previous one started.
        Timer refreshScheduler = new Timer(String.format("akless-idp-cache-refresher-%s", source), true);
        refreshScheduler.schedule(new TimerTask() {
            @Override
            public void run() {
                for (K cacheKey : credentialCaches.keySet()) {
                    try {
                        // Written without the lock, so it can overwrite a value just stored by
                        // put, and the last writer wins. A null result makes ConcurrentHashMap.put
                        // throw, which is caught and logged.
                        credentialCaches.put(cacheKey, credentialRefresher.apply(cacheKey, refreshTimeoutMs));
                        refreshCounter.incrementAndGet();
                        logger.debug("[pid - {}] success on scheduled {} refresh for {}", ProcUtil.getPid(), source, cacheKey.toString());
                    } catch (Exception e) {
                        logger.warn("[pid - {}] failed on scheduled {} refresh for {}: {}", ProcUtil.getPid(), source, cacheKey.toString(), e.getMessage());
                    }
                }
            }
        }, refreshInterval, refreshInterval);
    }

    public CredentialCache(String source, BiFunction<K, Long, V> credentialRefresher, long refreshInterval) {
        this(source, credentialRefresher, refreshInterval, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS);
    }

    public CredentialCache(String source, BiFunction<K, Long, V> credentialRefresher) {
        this(source, credentialRefresher, defaultRefreshIntervalMilliSeconds);
    }

    public V get(K key) throws Exception {
        return get(key, Config.GRPC_SVC_ACCESS_TIMEOUT_MILLIS);
    }

    /**
     * Reads without a lock first. On a miss, the re-check under the monitor makes concurrent
     * misses load a key once. The lock covers the whole cache, so loads of different keys run one
     * at a time. If the loader throws, the exception propagates and nothing is stored.
     */
    public V get(K key, long timeoutMillis) throws Exception {
        V credential = this.credentialCaches.get(key);
        if (credential != null) {
            return credential;
        }
        synchronized (this) {
            credential = this.credentialCaches.get(key);
            if (credential != null) {
                return credential;
            }
            credential = this.credentialRefresher.apply(key, timeoutMillis);
            this.credentialCaches.put(key, credential);
            return credential;
        }
    }

    public void put(K key, V credential) {
        this.credentialCaches.put(key, credential);
    }

    public long stat() {
        return refreshCounter.get();
    }

}
