// Stand-in for the WinnerMicro smartconfig SDK (com.winnermicro.smartconfig.ConfigType), a device's
// Wi-Fi setup SDK no registry serves.
package com.winnermicro.smartconfig;

public enum ConfigType {
	UDP
}
