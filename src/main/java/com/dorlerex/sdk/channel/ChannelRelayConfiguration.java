package com.dorlerex.sdk.channel;

import java.util.HashMap;
import java.util.Map;

/**
 * relay configure class, dest channel map
 */
public class ChannelRelayConfiguration {

    /**
     * Keyed by destination channel name. Setting an existing name replaces its info, and iteration
     * order is undefined.
     */
    private Map<String, ChannelInfo> destInfos = null;

    public ChannelRelayConfiguration() {
        destInfos = new HashMap<>();
    }

    /**
     * set a destination channel to mapping
     *
     * @param channelName destination channel name
     * @param info        channel info
     */
    public void setDestChannelInfo(String channelName, ChannelInfo info) {
        destInfos.put(channelName, info);
    }

    /**
     * remove a destination channel from mapping
     *
     * @param channelName destination channel name
     */
    public void removeDestChannelInfo(String channelName) {
        destInfos.remove(channelName);
    }

    /**
     * get destination channel info map
     *
     * @return channel info map (channelName, ChannelInfo)
     */
    public Map<String, ChannelInfo> getDestChannelInfos() {
        // Returns the live map, so changes made by the caller alter this configuration.
        return destInfos;
    }


    /**
     * channelName here is separate from the map key, and nothing keeps the two equal.
     */
    public static class ChannelInfo {
        public String channelName = null;
        public String token = null;

        public ChannelInfo(String name, String token) {
            this.channelName = name;
            this.token = token;
        }
    }
}
