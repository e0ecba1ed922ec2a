/*
 * Defines only the three constant names and their declaration order.
 */
package com.dorlerex.sdk;

/**
 * States of a DorleRexStream.
 */
public enum QttStreamStatus {
    inited,
    started,
    free
}
