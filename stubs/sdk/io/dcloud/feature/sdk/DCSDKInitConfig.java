/* Stand-in for DCloud's uni mini-program SDK (a host runtime, not served): see README. */
package io.dcloud.feature.sdk;

import java.util.ArrayList;
import java.util.List;

/** Only the capsule menu items are kept: the stand-in draws no capsule, so the styling is not used. */
public class DCSDKInitConfig {
    public final List<MenuActionSheetItem> menuActionSheetItems = new ArrayList<>();

    public static class Builder {
        private final DCSDKInitConfig config = new DCSDKInitConfig();

        public Builder setCapsule(boolean capsule) {
            return this;
        }

        public Builder setMenuDefFontSize(String size) {
            return this;
        }

        public Builder setMenuDefFontColor(String color) {
            return this;
        }

        public Builder setMenuDefFontWeight(String weight) {
            return this;
        }

        public Builder setMenuActionSheetItems(List<MenuActionSheetItem> items) {
            config.menuActionSheetItems.addAll(items);
            return this;
        }

        public Builder setUniMPFromRecents(boolean fromRecents) {
            return this;
        }

        public Builder setEnableBackground(boolean enableBackground) {
            return this;
        }

        public DCSDKInitConfig build() {
            return config;
        }
    }
}
