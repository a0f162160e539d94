package leclerc.siplec.ccpro.utils.scripts;

import jakarta.enterprise.inject.spi.CDI;

/**
 * Gives access to the container's beans for classes that are not injected themselves.
 */
public interface ServiceAble {

	default Object getServiceInterface(Class<?> serviceClass) {
		return CDI.current().select(serviceClass).get();
	}
}
