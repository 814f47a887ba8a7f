/*
 * Holds one immutable notification name; every constructor ends in the checked one, so name is
 * never null.
 */
package io.nebula.vpn_service;

/**
 *  通知配置
 */
public final class VpnNotificationConfig {

    // 通知文本
    private final String name;

    public final String getName() {
        return name;
    }

    public VpnNotificationConfig(String name) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
    }

    public VpnNotificationConfig() {
        // Mask 1 sets bit 0, so the null argument becomes "" before the null check.
        this(null, 1, null);
    }

    // 默认参数构造：mask 第 0 位置位时 name 取空字符串
    public VpnNotificationConfig(String name, int mask, kotlin.jvm.internal.DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? "" : name);
    }
}
