package rs.core.hw;

/**
 * Data read from a device, such as a scanned barcode.
 */
public interface DeviceData
{
}
