/*
 * Tracks whether the truck is standing or driving and records one StandzeitEvent per standstill
 * phase when another event arrives. The state is persisted in SettingsStore under standzeitevent,
 * so it survives a restart; 0 means the truck is standing and no event has been sent yet.
 */
package ais.standzeit;

import app2.AppUtils;
import app2.ModuleManager;
import app2.SettingsStore;
import ais.log.Logger;

import app.tools.AisListener;

import de.pridevex.android.AMSMobile.LKWStatus;

public class StandzeitEventListener implements AisListener.EventCallback {
	int lkwId;
	final String eventKey = "standzeitevent";
	int standzeitStatus;
	
	final Logger log = ModuleManager.getInstance().createLogger("STANDEVENT::");
	
	/**
	 * Standzeit-Status wird auch in Settings gespeichert!
	 * 
	 * @param lkwId
	 */
	public StandzeitEventListener(int lkwId) {
		this.lkwId = lkwId;
		standzeitStatus = SettingsStore.getInstance().getIntValue(eventKey);
		
		AisListener.getInstance().addListeners(this, new Integer[]{9, 18});
	}

	@Override
	public void onEvent(Integer eventId, Object data) {
		if (eventId == 9) {
			boolean driving = (Boolean) data;
			
			if (driving == false) { // Standzeit
				log.logDebug("Wechsel zur Standzeit, StandzeitEvent möglich");
				standzeitStatus = 0;
				SettingsStore.getInstance().setIntValue(eventKey, 0);
			} else {								// Fahren
				log.logDebug("Wechsel zu Fahren (IGN), StandzeitEvent NICHT möglich");
				standzeitStatus = AppUtils.getInstance().getTimestamp();
				SettingsStore.getInstance().setIntValue(eventKey, standzeitStatus);
			}
		} else {
			// reset nur falls er vorher inaktiv war
			if (standzeitStatus < 1) {
				log.logDebug("Auftragsstatuswechsel, StandzeitEvent wird verschickt");
				standzeitStatus = AppUtils.getInstance().getTimestamp();
				SettingsStore.getInstance().setIntValue(eventKey, standzeitStatus);
				LKWStatus.recordStatus("StandzeitEvent", lkwId, 0, AppUtils.now());
			}
		}
	}

}
