package com.jalletra.cargomanager.manage;

import com.alverel.core.ModelManager;
import com.alverel.util.SingletonFactory;
import com.jalletra.cargomanager.event.CargoStatusEvent;

/**
 * Singleton bus for cargo status changes between screens. The payload is "" except for the
 * STATUS_*_NUM events, where it is the row count as text.
 */
public class CargoStatusManager extends ModelManager<CargoStatusEvent, String> {
	public static CargoStatusManager getInstance() {
		return SingletonFactory.getInstance(CargoStatusManager.class);
	}

	/**
	 * Delivers the event to the registered listeners before it returns.
	 */
	public void setCargoStatus(CargoStatusEvent event, String payload) {
		notifyEvent(event, payload);
	}
}
