/*
 * Settings for telemetry built with a Lombok builder; TelemetryService reads its package-private
 * fields directly.
 */
package ai.ixnevio.common.telemetry.service;

import ai.ixnevio.common.http.ProxySettings;

import lombok.Builder;

@Builder
public class TelemetryConfig {
    String path;
    String telemetryHost;
    String pluginVersion;
    String telemetryHostProtocol;
    String publishMessageEndpointPath;
    ProxySettings proxySettings;
    boolean enableLogs;
    boolean enableMetrics;
}
