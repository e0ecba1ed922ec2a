/*
 * Keeps a Context and uses it to ask ConnectivityManager for the current network's DNS addresses.
 * It also reports the default locale as a string.
 */
package com.dorlerex.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

/**
 * Reads the DNS servers of the active network.
 */
public class DnsServersDetector {
    private final Context mContext;

    public DnsServersDetector(Context context) {
        mContext = context;
    }

    /**
     * The active network's DNS server addresses as text; an empty array when there is no active
     * network or it names none.
     */
    public String[] getServers() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each lookup is null-checked in turn, so a missing service, no active network, or missing
        // link properties all lead to the empty array.
        Network network = cm == null ? null : cm.getActiveNetwork();
        LinkProperties properties = network == null ? null : cm.getLinkProperties(network);
        if (properties == null) {
            return new String[0];
        }
        List<InetAddress> dns = properties.getDnsServers();
        // The result keeps the order of LinkProperties' list, and each address becomes its textual
        // IPv4 or IPv6 form.
        String[] servers = new String[dns.size()];
        for (int i = 0; i < servers.length; i++) {
            servers[i] = dns.get(i).getHostAddress();
        }
        return servers;
    }

    public String getLocale() {
        // Locale.toString gives forms such as "en_US", or just a language code when no country is
        // set.
        return Locale.getDefault().toString();
    }
}
