/*
 * Turns each event into a web-tracking log group and posts it as JSON from one background thread,
 * so callers such as CredentialManager neither wait on logging nor fail because of it.
 * resetEventLogger has to run after AklessEnv has a network mode and region; until then, send
 * drops every event. The target URL is the only shared state: it is written under the class lock
 * and read without it through the volatile field.
 */
package com.aliyun.akless.credprovider.plugin.common.log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.akless.credprovider.plugin.common.Constants;
import com.aliyun.akless.credprovider.plugin.common.enums.NetworkEnvMode;
import com.aliyun.akless.credprovider.plugin.common.environment.AklessEnv;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends events to the log service's web-tracking API, at the endpoint and project Constants
 * names for the network mode. Events go out on a background thread; a failure is logged, never
 * thrown.
 */
public class EventLogger {
    private static final Logger log = LoggerFactory.getLogger(EventLogger.class);

    /** One sender thread that ends after a few idle seconds, so it holds the JVM open only briefly. */
    private static final ThreadPoolExecutor sender = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(1000), r -> new Thread(r, "akless-event-logger"), new ThreadPoolExecutor.DiscardPolicy());

    /** Null until resetEventLogger finds a network mode. */
    private static volatile String trackUrl;

    /**
     * Rebuilds the target from AklessEnv's network mode, region and base domain.
     */
    public static synchronized void resetEventLogger() {
        NetworkEnvMode mode = AklessEnv.getNetworkEnv();
        // Both values are needed because the regional formats take the region. A partial
        // environment clears the target rather than leaving an older one in place.
        if (mode == null || StringUtils.isBlank(AklessEnv.getRegionId())) {
            trackUrl = null;
            return;
        }
        String region = AklessEnv.getRegionId();
        // The regional project is the default; only the office, daily and Tannei modes switch to
        // the central project and endpoint.
        String project = String.format(Constants.SLS_PROJECT_REGIONAL_FORMAT, region);
        String endpoint;
        switch (mode) {
            case OFFICE_MODE:
            case DAILY_MODE:
            case TANNEI_PRODUCTION_MODE:
                project = Constants.SLS_PROJECT_CENTER_FORMAT;
                endpoint = Constants.SLS_ENDPOINT_CENTER_FORMAT;
                break;
            case IDPT_VPC:
                // The IDPT formats take the base domain as their second argument, after the
                // region.
                endpoint = String.format(Constants.IDPT_SLS_VPC_REGIONAL_ENDPOINT, region, AklessEnv.getBaseDomain());
                break;
            case IDPT_OXS:
                endpoint = String.format(Constants.IDPT_SLS_INNER_REGIONAL_ENDPOINT, region, AklessEnv.getBaseDomain());
                break;
            default:
                endpoint = String.format(Constants.SLS_ENDPOINT_REGIONAL_FORMAT, region);
        }
        trackUrl = "https://" + project + "." + endpoint + "/logstores/" + Constants.SLS_LOGSTORE + "/track";
    }

    /**
     * One log entry: the fields of AklessEnv.AklessEnvString, the event code, the source (if any)
     * and the item's entries.
     */
    public static void send(EventLogCode code, String source, Map<String, Object> item) {
        // Reading the volatile field once keeps this event's target fixed, even if
        // resetEventLogger runs at the same time.
        String url = trackUrl;
        if (url == null) {
            log.debug("event logger has no target, event {} dropped", code);
            return;
        }
        try {
            Map<String, String> entry = new LinkedHashMap<>();
            // The environment fields go in first, so the event code, source and item entries
            // overwrite any environment key with the same name. LinkedHashMap keeps this insertion
            // order in the body.
            if (AklessEnv.AklessEnvString != null) {
                JSONObject env = JSON.parseObject(AklessEnv.AklessEnvString);
                env.keySet().forEach(k -> entry.put(k, env.getString(k)));
            }
            entry.put(EventLogMessageKeys.EventCode.getValue(), code.name());
            if (source != null) {
                entry.put(EventLogMessageKeys.Source.getValue(), source);
            }
            if (item != null) {
                // Each value is turned into text with String.valueOf, so a null value is sent as
                // the word "null".
                item.forEach((k, v) -> entry.put(k, String.valueOf(v)));
            }
            Map<String, Object> group = new LinkedHashMap<>();
            group.put("__topic__", code.name());
            // When there is no source, __source__ is sent as an empty string rather than null.
            group.put("__source__", StringUtils.defaultString(source));
            group.put("__logs__", Collections.singletonList(entry));
            String body = JSON.toJSONString(group);
            // The body is built on the caller's thread and only the HTTP post runs on the sender.
            // When its queue already holds 1000 events, the discard policy drops the new one
            // silently.
            sender.execute(() -> post(url, body));
        } catch (Exception e) {
            // Any failure while building the body, such as an environment string that is not JSON,
            // is logged at warn and the event is lost.
            log.warn("failed to send event {}: {}", code, e.toString());
        }
    }

    private static void post(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(Constants.SERVER_CONNECTION_TIMEOUT);
            conn.setReadTimeout(Constants.SERVER_RW_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The web-tracking API reads its API version and the raw body size from headers. The
            // size is the UTF-8 byte count, which differs from the character count for non-ASCII
            // text.
            conn.setRequestProperty("x-log-apiversion", "0.6.0");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn.setRequestProperty("x-log-bodyrawsize", String.valueOf(bytes.length));
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            int status = conn.getResponseCode();
            // A non-2xx answer is only logged, and the event is not sent again.
            if (status / 100 != 2) {
                log.warn("log service answered {} to an event", status);
            }
            conn.disconnect();
        } catch (Exception e) {
            log.warn("failed to send event to {}: {}", url, e.toString());
        }
    }
}
