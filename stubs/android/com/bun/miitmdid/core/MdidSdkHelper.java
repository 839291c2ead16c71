// Stand-in for the MSA OAID SDK (com.bun.miitmdid, a vendor AAR no registry serves), the device id service. This host
// has no vendor id service: once a certificate is set, InitSdk hands the listener a supplier that supports nothing
// and holds no ids, and returns the SDK's "result delivered" code.
package com.bun.miitmdid.core;

import android.content.Context;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

public class MdidSdkHelper {
    private static final int INIT_INFO_RESULT_OK = 1008610;
    private static final int INIT_ERROR_CERT_ERROR = 1008616;

    private static boolean certSet;
    private static long globalTimeout = 5000;

    public static boolean InitCert(Context context, String cert) {
        certSet = cert != null && !cert.trim().isEmpty();
        return certSet;
    }

    public static void setGlobalTimeout(long timeoutMs) {
        globalTimeout = timeoutMs;
    }

    public static int InitSdk(Context context, boolean isDebug, boolean oaid, boolean vaid, boolean aaid,
                              IIdentifierListener listener) {
        if (!certSet) return INIT_ERROR_CERT_ERROR;
        listener.onSupport(new IdSupplierImpl());
        return INIT_INFO_RESULT_OK;
    }
}
