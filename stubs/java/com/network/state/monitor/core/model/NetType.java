/*
 * Replacement for the network state library's NetType model: only named, as a parameter type, by
 * WorkBenchActivity; no member of it is used.
 */
package com.network.state.monitor.core.model;

public class NetType {
}
