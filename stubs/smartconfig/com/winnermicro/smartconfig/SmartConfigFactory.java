// Stand-in for the WinnerMicro smartconfig SDK (com.winnermicro.smartconfig.SmartConfigFactory): the
// sender it makes sends nothing over the network, so no device ever hears it.
package com.winnermicro.smartconfig;

import android.content.Context;

public class SmartConfigFactory {
	public ISmartConfig createSmartConfig(ConfigType type, Context context) {
		return new ISmartConfig() {
			public boolean startConfig(String password) throws OneShotException {
				return true;
			}

			public void stopConfig() {
			}
		};
	}
}
