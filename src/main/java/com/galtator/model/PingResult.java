/*
 * Mutable record of one probe, filled in field by field by the probe code. A failure is marked by
 * a non-null error rather than by reachable alone, and the run loop in Pinger tests hasError().
 */
package com.galtator.model;

import java.net.InetAddress;

public class PingResult {
    public final InetAddress address;
    public boolean reachable;
    public String error = null;
    public float timeTaken;
    public String fullOutput;
    public String resultText;

    public PingResult(InetAddress address) {
        this.address = address;
    }

    public boolean hasError() {
        return this.error != null;
    }

    public float getTimeTaken() {
        return this.timeTaken;
    }

    @Override
    public String toString() {
        return "PingResult{ia=" + this.address + ", isReachable=" + this.reachable + ", error='" + this.error + '\'' + ", timeTaken=" + this.timeTaken + ", fullString='" + this.fullOutput + '\'' + ", result='" + this.resultText + '\'' + '}';
    }
}
