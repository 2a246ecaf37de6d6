/*
 * Mutable holder for startup settings. Lombok generates its accessors, equals/hashCode and an
 * eight-argument constructor in field order.
 */
package ai.ixnevio.common;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class IxnevioStartupContext {
    private String path;
    private String telemetryHost;
    private String pluginVersion;
    private boolean enableLogs;
    private boolean enableMetrics;
    private String telemetryHostProtocol;
    private String publishMessageEndpointPath;
    private String userId;
}
