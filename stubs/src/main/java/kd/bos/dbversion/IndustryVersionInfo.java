// Stand-in for the host platform class kd.bos.dbversion.IndustryVersionInfo.
package kd.bos.dbversion;

/**
 * The installed version of a product for an industry.
 */
public class IndustryVersionInfo {
    private final String productNumber;
    private final String industry;
    private final String version;

    public IndustryVersionInfo(String productNumber, String industry, String version) {
        this.productNumber = productNumber;
        this.industry = industry;
        this.version = version;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getIndustry() {
        return industry;
    }

    /** The version ("x.y.z.w"); null when the product's version is not known. */
    public String getVersion() {
        return version;
    }
}
