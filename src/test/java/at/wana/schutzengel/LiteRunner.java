package at.wana.schutzengel;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test class as the lite edition, whose resource apk names the package at.wana.schutzengel.lite. */
public class LiteRunner extends RobolectricTestRunner {
	public LiteRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties() {
		Properties properties = super.getBuildSystemApiProperties();
		properties.setProperty("android_resource_apk", "target/schutzengel-lite.apk");
		return properties;
	}
}
