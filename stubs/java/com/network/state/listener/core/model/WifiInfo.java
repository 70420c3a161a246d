/*
 * Replacement for the network state library's WifiInfo model: only named, as a parameter type, by
 * LiveViewListActivity; no member of it is used.
 */
package com.network.state.listener.core.model;

public class WifiInfo {
}
