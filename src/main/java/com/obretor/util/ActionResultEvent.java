/*
 * Holder for one result report; SdkUtil.reportResult copies all four fields into provider columns
 * of the same names.
 */
package com.obretor.util;

public final class ActionResultEvent {
    public int    resultCode = 0;
    public String extra      = "";
    public String category   = "";
    public String eventName  = "";
}
