package at.wana.schutzengel.sensor;

/**
 * AcceleratorSensorReader calls these only when its state changes. startSensing resets that state.
 */
public interface DeviceActivityHandler {
	
	/**
	 * Indicates that the device is moving in this very moment
	 */
	public void onDeviceMoving();
	
	/**
	 * Indicates that the device is quiet for some time and we can now consider it as "resting"
	 */
	public void onDeviceResting();

}
