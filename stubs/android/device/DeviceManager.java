/*
 * STAND-IN for Urovo's device SDK (android.device.DeviceManager), firmware that no package
 * registry serves. The app only checks that the class is there.
 */
package android.device;

public class DeviceManager
{
}
