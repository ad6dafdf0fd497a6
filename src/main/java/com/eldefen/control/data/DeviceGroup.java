/*
 * Names a group and holds its devices in a list that starts empty.
 */
package com.eldefen.control.data;

import java.util.ArrayList;
import java.util.List;

public class DeviceGroup 
{
	public String groupName;
	public List<Device> devices;
	
	public DeviceGroup(String groupName)
	{
		this.groupName = groupName;
		devices = new ArrayList<Device>();
	}
}
