// Stand-in for the WinnerMicro smartconfig SDK's error (com.winnermicro.smartconfig.OneShotException).
package com.winnermicro.smartconfig;

public class OneShotException extends Exception {
	public OneShotException(String message) {
		super(message);
	}
}
