package com.dorletix.android.mapcentral.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer to a verification code request.
 */
public class VcodeResult {
    /**
     * Seconds before another code may be requested; the resend countdown runs for this long.
     */
    @SerializedName("resend_second")
    public int resendSecond;
}
