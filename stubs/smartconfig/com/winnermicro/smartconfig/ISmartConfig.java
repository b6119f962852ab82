// Stand-in for the WinnerMicro smartconfig SDK's sender (com.winnermicro.smartconfig.ISmartConfig).
package com.winnermicro.smartconfig;

public interface ISmartConfig {
	boolean startConfig(String password) throws OneShotException;

	void stopConfig();
}
