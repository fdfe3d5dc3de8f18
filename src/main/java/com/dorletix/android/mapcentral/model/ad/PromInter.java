package com.dorletix.android.mapcentral.model.ad;

/**
 * One interstitial ad: the image to show and the schema or web address opened when it is tapped.
 */
public class PromInter {
    private String img;

    private String schema;

    public String getImg() {
        return img;
    }

    public String getSchema() {
        return schema;
    }
}
