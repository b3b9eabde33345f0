/*
 * Decides which product edition is running from the license mode type, and describes each edition.
 * getProductType asks the license service on every call. It maps modes 2 and 4 to GALAXY_PRODUCT
 * and any other mode to CONSTELLATION_PRODUCT. isGalaxyProduct is a shortcut over it.
 */
package kd.ai.gai.core.util;

import kd.ai.gai.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.license.api.ILicenseService;
import kd.bos.service.ServiceFactory;

public class ProductUtil {

    public static final int ORG_MANAGE_MODE_MIDDLE = 2;
    public static final int ORG_MANAGE_MODE_GALAXY = 4;

    public enum ProductType {
        CONSTELLATION_PRODUCT(3, "constellation", new MultiLangEnumBridge("星瀚", "ProductUtil_0", "ai-gai-core")),
        GALAXY_PRODUCT(93, "galaxy", new MultiLangEnumBridge("星空旗舰版", "ProductUtil_1", "ai-gai-core"));

        private final int code;
        private final String name;
        private final MultiLangEnumBridge desc;

        ProductType(int code, String name, MultiLangEnumBridge desc) {
            this.code = code;
            this.name = name;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            // The text is loaded through the bridge on each call rather than stored as a string.
            return this.desc.loadKDString();
        }

        /**
         * Scans the constants in order and returns null when no constant has the code, so callers
         * must handle a missing match.
         */
        public static ProductType getProductTypeByCode(int code) {
            for (ProductType productType : values()) {
                if (productType.getCode() == code) {
                    return productType;
                }
            }
            return null;
        }

        public static ProductType getProductTypeByName(String name) {
            for (ProductType productType : values()) {
                // The match is exact and case-sensitive; a null name matches nothing and yields
                // null.
                if (productType.getName().equals(name)) {
                    return productType;
                }
            }
            return null;
        }
    }

    public static ProductType getProductType() {
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        ProductType type;
        // For example, mode 4 gives GALAXY_PRODUCT, while mode 1 or 3 gives CONSTELLATION_PRODUCT.
        if (modelType == ORG_MANAGE_MODE_MIDDLE || modelType == ORG_MANAGE_MODE_GALAXY) {
            type = ProductType.GALAXY_PRODUCT;
        } else {
            type = ProductType.CONSTELLATION_PRODUCT;
        }
        return type;
    }

    public static boolean isGalaxyProduct() {
        return getProductType() == ProductType.GALAXY_PRODUCT;
    }

}
