/*
 * Marks channel controllers whose channel is a WiFi channel; the stage controller collects
 * fixtures only from these.
 */
package com.lb.ltdrawer;

import com.lb.fixture.wifi.WiFiChannel;

public interface WiFiChannelController<T extends WiFiChannel> extends ChannelController<T> {
	
}
