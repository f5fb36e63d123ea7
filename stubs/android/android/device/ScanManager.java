package android.device;

/**
 * Stand-in for the handheld's scanner-gun SDK class, which only the device's firmware has. The gun
 * itself reports scans through the "scan.rcv.message" broadcast, which whoever drives the app
 * sends.
 */
public class ScanManager {
}
