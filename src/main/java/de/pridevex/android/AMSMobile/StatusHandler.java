/*
 * Runs the per-job status workflow. It reads a job's status lists, or a configured set, to find
 * the step that is due, and from that step's definition decides whether extra input is needed. It
 * then writes the new status to the job table and sends it. The usual order of calls is
 * loadStatusText (or resolveStatus), then onPreStatusClicked. Each prompt callback and
 * onActivityResult sets userInput, and sometimes nextStatus, and then calls onPreStatusClicked
 * again. Each re-entry gets past one prompt and finally reaches the database update. Ids parsed
 * from the comma lists carry a 100000 offset, while nextStatus and list entries hold the raw
 * number.
 */
package de.pridevex.android.AMSMobile;

import app2.AppSettings;
import app2.AppUtils;
import app2.ConfigSet;
import app2.ModuleManager;
import app.database.JobDatabase;
import app.database.QueryResult;
import app.tools.AisListener;
import app.tools.FormBuilder;
import app.tools.GlobalApp;
import ais.log.Logger;
import ais.outbound.MessageSender;
import ais.workflow.RangeValue;
import ais.workflow.TaggedValue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import com.crashlytics.android.Crashlytics;

import de.AMSMobileDemo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Holds the resolved workflow position of one job (messageNumber, messageType, delivery mode)
 * between the first click and the last callback of a multi-step prompt chain.
 */
public class StatusHandler{
	
	/**
	 * Static, so every instance writes to the same logger; the static helpers below use it too.
	 */
	public static Logger log = ModuleManager.getInstance().createLogger("Vorstatus::");
	/**
	 * Activity request codes for the signature, pause, photo and custom prompts; the constructor
	 * overwrites all four. onActivityResult tests them in this order, so if two are equal the
	 * first matching branch handles the result.
	 */
	private int signRequest = 0;
	private int pauseRequest = 1;
	private int photoRequest = 2;
	private int customRequest = 3;
	

	/**
	 * Set from status text kind 1 or from the configured names; onPreStatusClicked also uses it as
	 * the default userInput when no prompt supplies one.
	 */
	public String statusName; // Bezeichnung des fachlichen gesetzten Status
	/**
	 * Definition of the pending prompt: the text before the first "|" selects the prompt type and
	 * the rest is its argument. Set to "" after a workflow start or a choice jump, so the next
	 * pass finds no prompt.
	 */
	public String nextStateText; // Definition des nächsten Dialogs
	public int statusParam;

	/**
	 * Definition of the step before the current one, taken from the extra texts or configured
	 * values at the previous index; "" at index 0.
	 */
	public String previousText; // Definition des letzten Dialogs

	/**
	 * Parallel arrays filled by fillStatusArrays: index i of the ids, extra texts and end dialogs
	 * all describe the same list entry. They are null when the job's list column is empty.
	 */
	int[] aStatusIds;
	int[] eStatusIds;
	int[] aEndDialogs;
	int[] eEndDialogs;

	String[] aExtraTexts;
	String[] eExtraTexts;

	Context context;
	/**
	 * null means no input has been collected for this step yet, so the prompt is shown; "" means
	 * the prompt finished without text. Any non-null value lets onPreStatusClicked go past the
	 * prompt to the update.
	 */
	public String userInput = null;
	int stateMachineId = 0;
	String messageNumber;
	ConfigSet configSet = null;
	int messageType;
	public int statusId = 0;
	boolean isDeliveryMode;
	public String receiver = "";
	/**
	 * Explicit jump target as a raw status number without the 100000 offset; 0 means the list
	 * order is followed. Set by the choice, spinner, custom and jump branches.
	 */
	int nextStatus = 0;
	/**
	 * Static, so a dialog opened by one instance can be dismissed by another before a new one is
	 * shown.
	 */
	static AlertDialog currentDialog;
	/**
	 * When true, the "set for all jobs" question is skipped and only this job is updated.
	 */
	public boolean noMultiPrompt = false;
	AlertDialog infoDialog;

	/**
	 * Only stores arguments and looks up the configured set for the state machine id; no status is
	 * resolved here, so one of the resolve methods must run before onPreStatusClicked.
	 */
	public StatusHandler(String msgNumber, int msgType, boolean ziMode,
			Context appContext, int signReq, int pauseReq, int photoReq,
			int customReq, int statemachineId) 
	{
		signRequest = signReq;
		pauseRequest = pauseReq;
		photoRequest = photoReq;
		customRequest = customReq;

		context = appContext;
		messageNumber = msgNumber;
		isDeliveryMode = ziMode;
		messageType = msgType;
		stateMachineId = statemachineId;

		configSet = ConfigSet.forKey(statemachineId);

	}

	/**
	 * True only when nextStateText contains "|", the part before the first "|" is longer than one
	 * character, and that part passes the marker check. statusName is read as soon as
	 * nextStateText is non-null, so a status must have been resolved first.
	 */
	public boolean hasValidNextState() {
		boolean valid = false;
		if (nextStateText != null && statusName.length() > 0) {
			if (nextStateText.contains("|")) {
				String marker = nextStateText.substring(0, nextStateText
						.indexOf("|"));
				if (marker.length() > 1 && marker.indexOf("", 1) > -1)
					valid = true;
			}
		}

		return valid;
	}

	/**
	 * Reads the job row for messageNumber, splits its status columns into the six cached arrays
	 * and resolves the current step from them; a job row is expected to exist.
	 */
	public String loadStatusText() {
		QueryResult cr = JobDatabase.queryTableFull("job", Auftraege.jobColumns,
				"MessageNummer=?", new String[] { messageNumber }, null, null, "");
		cr.moveToFirst();

		// fillStatusArrays fills slots 0..5 in the order pickup ids, delivery ids, pickup texts,
		// delivery texts, pickup end dialogs, delivery end dialogs; the casts below must keep that
		// order.
		Object[] os = new Object[6];

		fillStatusArrays(cr, os);

		aStatusIds = (int[]) os[0];
		eStatusIds = (int[]) os[1];
		aExtraTexts = (String[]) os[2];
		eExtraTexts = (String[]) os[3];
		aEndDialogs = (int[]) os[4];
		eEndDialogs = (int[]) os[5];

		// The arrays are already extracted, so the result set can be closed before resolving,
		// which runs its own queries.
		cr.close();

		return resolveStatusFromFields();

	}

	/**
	 * Re-runs resolution with the cached arrays; refresh uses this after a status write, because
	 * find*StateIndex reads the stored status again from the database.
	 */
	private String resolveStatusFromFields() {

		return resolveStatus(aStatusIds, eStatusIds, aExtraTexts,
				eExtraTexts, aEndDialogs, eEndDialogs);

	}

	/**
	 * Caches the given arrays, then resolves either the pickup side (type 10, or type 30 outside
	 * delivery mode) or the delivery side (type 20, or type 30 in delivery mode). For any other
	 * type it returns "" and leaves every field unchanged. A step index of 0 or more fills
	 * statusId, statusName, nextStateText and previousText; a negative index only returns the
	 * completion text.
	 */
	public String resolveStatus(int[] aIds, int[] eIds, String[] aTexts,
			String[] eTexts, int[] aParams, int[] eParams) {
		aStatusIds = aIds;
		eStatusIds = eIds;
		aExtraTexts = aTexts;
		eExtraTexts = eTexts;
		aEndDialogs = aParams;
		eEndDialogs = eParams;

		int statusPosition = 0;
		String resultText = "";

		if (messageType == 10 || (messageType == 30 && isDeliveryMode == false)) {

			// 0 or more is the step to run; -1 means finished and -2 means no match or no row.
			// Both negative values end in the completion branch below.
			statusPosition = findAStateIndex(messageNumber, stateMachineId);

			if (statusPosition >= 0) {
				// noch nicht abgeschlossen, Statusdaten suchen

				if (aStatusIds != null) {
					// The list-driven path: the id and end dialog come from the arrays, and the
					// name and prompt come from status texts kind 1 and kind 4 for that id.
					statusId = aStatusIds[statusPosition];
					statusParam = aParams[statusPosition];

					resultText = JobDatabase.getStatusText(statusId, 1);
					statusName = resultText;

					String nextStatusText = JobDatabase.getStatusText(
							statusId, 4);
					// When the kind-4 text matches the marker, the prompt is that text with "$"
					// and the list extra text appended, and previousText keeps its old value;
					// otherwise the list extra text alone is the prompt and previousText comes
					// from the previous entry.
					if (nextStatusText.startsWith("")) {
						nextStateText = nextStatusText
								+ "$" + aExtraTexts[statusPosition];
					} else {
						nextStateText = aExtraTexts[statusPosition];
						if (statusPosition > 0) {
							previousText = aExtraTexts[statusPosition - 1];
						} else {
							previousText = "";
						}// if
					} // if

				} else {
					// The configured-set path: names, intValues and values are indexed by the same
					// position as the list entries would be.
					resultText = configSet.names
							.get(statusPosition);
					statusId = configSet.intValues
							.get(statusPosition).intValue();
					statusName = configSet.names
							.get(statusPosition);

					nextStateText = configSet.values
							.get(statusPosition);

					if (statusPosition > 0) {
						previousText = configSet.values
								.get(statusPosition - 1);
					} else {
						previousText = "";
					}

				}

			} else {
				// Finished side: previousText becomes the last list extra text. statusId and
				// statusParam keep their earlier values, and finishTextMode picks which of the two
				// completion texts is returned.
				if (aStatusIds != null) {
					previousText = aExtraTexts[aExtraTexts.length - 1];
				} else {
					previousText = "";
				}
				resultText = (AppSettings.finishTextMode) ? AppSettings
						.getInstance().getText(R.string.AbschliessenAbholung,
								"AbschliessenAbholung") : AppSettings
						.getInstance().getText(R.string.Abgeholt, "abgeholt");
			}

		} else if (messageType == 20 || (messageType == 30 && isDeliveryMode)) {

			// Mirror of the pickup branch for delivery, using e_vorstatus, eParams and the
			// configured strings, intIds and strings2 lists.
			statusPosition = findEStateIndex(messageNumber, stateMachineId);
			if (statusPosition >= 0) {
				// noch nicht abgeschlossen, Statusdaten suchen
				if (eStatusIds != null) {
					statusId = eStatusIds[statusPosition];
					statusParam = eParams[statusPosition];

					resultText = JobDatabase.getStatusText(statusId, 1);
					statusName = resultText;

					String nextStatusText = JobDatabase.getStatusText(
							statusId, 4);
					if ((nextStatusText).startsWith("")) {
						nextStateText = nextStatusText
								+ "$" + eExtraTexts[statusPosition];
					} else {
						nextStateText = eExtraTexts[statusPosition];
						if (statusPosition > 0) {
							previousText = eExtraTexts[statusPosition - 1];
						} else {
							previousText = "";
						}// if
					} // if

				} else {
					resultText = configSet.strings.get(statusPosition);
					statusId = configSet.intIds
							.get(statusPosition).intValue();
					statusName = configSet.strings.get(statusPosition);
					nextStateText = configSet.strings2
							.get(statusPosition);
					if (statusPosition > 0) {
						previousText = configSet.strings2
								.get(statusPosition - 1);
					} else {
						previousText = "";
					}

				}

			} else {

				// Same completion handling as on the pickup side, with the delivery texts.
				if (eStatusIds != null) {
					previousText = eExtraTexts[eExtraTexts.length - 1];
				} else {
					previousText = "";
				}// if
				resultText = (AppSettings.finishTextMode) ? AppSettings
						.getInstance().getText(R.string.AbschliessenZustellung,
								"AbschliessenZustellung") : AppSettings
						.getInstance().getText(R.string.Zugestellt, "zugestellt");
			}

		}

		return resultText;
	}

	/**
	 * True when a prompt definition is pending, meaning onPreStatusClicked will either prompt or
	 * apply a jump instead of writing the status name.
	 */
	public boolean hasNextState() {

		return nextStateText != null && nextStateText.length() > 0;

	}

	/**
	 * Central step handler, entered from the UI and re-entered by every prompt callback. Each pass
	 * either shows the prompt needed for the pending definition and returns, or falls through and
	 * writes the status for this job or for all jobs in its sequence. It decides from userInput:
	 * while that is null (or empty where input is required) the prompt is shown, otherwise the
	 * update runs.
	 */
	public void onPreStatusClicked() {

		log.logDebug("PreStatusClicked");

		boolean delete = false;
		boolean isAHandling = false;

		// Same side selection as resolveStatus; it picks which sequence update and which job list
		// are used below.
		if (messageType == 10 || (messageType == 30 && isDeliveryMode == false))
			isAHandling = true;

		// Kept as its own variable because it is reduced below to the part before "|", while
		// nextStateText keeps the full definition for the prompt methods.
		String nextStateMachineZusatztext = nextStateText;

		// A configured override for this status can rewrite userInput before any prompt logic. If
		// the override clears "valid" in the bundle, the click ends here without a write.
		if (AppSettings.statusOverrides != null
				&& AppSettings.statusOverrides.containsKey(Integer
						.toString(statusId))) {
			Bundle valueBundle = new Bundle();
			valueBundle.putBoolean("valid", true);
			userInput = AppUtils.applyStatusOverride(messageNumber, statusId, userInput,
					AppSettings.statusOverrides.get(Integer
							.toString(statusId)), context, valueBundle);
			// Any false "valid" flag stops the whole step, including the status write and the
			// send.
			if (!valueBundle.getBoolean("valid", false))
				return;
		}

		// Any exception in prompt selection or number parsing is logged and turns the step into
		// status 39999 with empty input, so an error status is still written below.
		try {

			// Erfordert der nächste Status ein Extra Prompt?
			if (nextStateMachineZusatztext != null
					&& nextStateMachineZusatztext.length() > 0) {

				// Workflow branch: hands the step to WorkFlowDialog and returns; startWorkFlow
				// clears nextStateText so the definition is not started twice.
				if (nextStateMachineZusatztext.startsWith("")) {

					// Workflow Simple
					startWorkFlow(nextStateMachineZusatztext);

					return;
				} else if (nextStateText.contains("|")) {
					// From here on only the type part is checked, e.g. for "ABC|some text" the
					// branches below test "ABC".
					nextStateMachineZusatztext = nextStateText.substring(0,
							nextStateText.indexOf("|"));
				}

				// Zusatz Abfahrt
				if (nextStateMachineZusatztext.startsWith("")) {
					// Departure check: started only while no input exists; its result (5050) sets
					// userInput to "" and re-enters, which then skips this branch.
					if (userInput == null) {
						Intent myIntent = new Intent(context,
								Abfahrtskontrolle.class);
						myIntent.putExtra("SHOWALL", true);
						((Activity) context).startActivityForResult(myIntent,
								5050);
						log.logDebug("Vortstatus Starte Abfahrtskontrolle");

						return;
					}
				} else if (nextStateMachineZusatztext.startsWith("")) {

					// This variant needs an id in the second "|" part. Without one it only logs
					// and falls through to the update, where the null input becomes statusName.
					if (userInput == null) {
						String[] parts = nextStateText.split("\\|", 0);
						if (parts.length > 1 && parts[1].trim().length() > 0) {

							String wbId = parts[1].trim();
							Bundle extra = new Bundle();
							extra.putBoolean("SHOWALL", true);
							extra.putString("", wbId);

							Intent myIntent = new Intent(context,
									Abfahrtskontrolle.class);
							myIntent.putExtras(extra);

							((Activity) context).startActivityForResult(
									myIntent, 5051);
							log
									.logDebug("Vorstatus Starte WB-Abfahrtskontrolle");
							return;
						} else {
							log
									.logDebug("Keine WB-ID vorhanden, ABFKON nicht angezeigt! STATUS:"
											+ statusId);
						}
					}
				}

				else if (nextStateMachineZusatztext.contains("")
						|| nextStateMachineZusatztext.contains("")) {

					// Pattern shared by the prompt branches: show the prompt while userInput is
					// null, or while it is empty and the required-marker is present; once a
					// callback sets userInput, the re-entry skips the prompt.
					if (userInput == null
							|| (userInput.length() == 0 && nextStateMachineZusatztext
									.contains(""))) {
						// Simpler Eingabe prompt

						showInputDialog(nextStateMachineZusatztext);
						return;

					}

				} else if (nextStateMachineZusatztext.contains("")) {

					if (userInput == null
							|| (userInput.length() == 0 && nextStateMachineZusatztext
									.contains(""))) {
						// Spinner dialog
						showSpinnerDialog(nextStateMachineZusatztext);
						return;

					}

				} else if (nextStateMachineZusatztext.contains("")) {

					if (userInput == null
							|| (userInput.length() == 0 && nextStateMachineZusatztext
									.contains(""))) {
						// Spinner dialog
						showWifiDialog(nextStateMachineZusatztext);
						return;

					}

				} else if (nextStateMachineZusatztext.contains("")) {
					// Unterschrift
					if (userInput != null && userInput.equals("BMP")) {
						// "BMP" input is replaced by the encoded stored signature for this message
						// number plus "|" and the receiver name from the signature result.
						userInput = "" + Zustellstatus.encodeBitmap(new SignatureStore(messageNumber + "")
								.getSignature()) + "|" + receiver;

					} else if (userInput == null) {
						// No input yet: open the signature screen and return; onActivityResult
						// re-enters with the outcome.
						startSignature(nextStateMachineZusatztext);
						return;

					}

					else if ((userInput.length() == 0 && nextStateMachineZusatztext
							.contains(""))) {

						// Required signature missing: input is reset to null and a message is
						// shown, and the method returns without writing, so the next click starts
						// the signature again.
						userInput = null;
						AppUtils.showMessage(R.string.UnterschriftErforderlich,
								context);
						return;
					}

				} else if (nextStateMachineZusatztext.contains("")) {

					if (userInput == null
							|| (userInput.length() == 0 && nextStateMachineZusatztext
									.contains(""))) {
						showArrivalTimePicker();
						return;
					}

				} else if (nextStateMachineZusatztext.contains("")) {

					// Pause screen; its result comes back under pauseRequest with the "pause"
					// extra as userInput.
					if (userInput == null) {
						Intent myIntent = new Intent(context, pause.class);
						((Activity) context).startActivityForResult(myIntent,
								pauseRequest);
						return;

					}

				} else if (nextStateMachineZusatztext.contains("")) {

					// PhotoDialog
					if (userInput == null) {
						showPhotoDialog(nextStateMachineZusatztext);

						return;

					}

				} else if (nextStateMachineZusatztext.contains("")) {

					// Custom Choice dialog
					if (userInput == null) {
						showChoiceDialog(nextStateMachineZusatztext);

						return;

					}
				} else if (nextStateMachineZusatztext.contains("")) {

					// Custom dialog
					if (userInput == null) {
						startCustomDialog(nextStateMachineZusatztext);

						return;

					}
				}

				else if (nextStateMachineZusatztext.contains("")) {

					// Jump branch: the text after the first "|" is the target. The delete marker
					// sets delete, otherwise the target becomes nextStatus. Example: with target
					// "5" and statusId 100005, 5 + 100000 equals statusId, so the loop warning is
					// sent, but processing continues.
					String nextAufruf = nextStateText.substring(nextStateText
							.indexOf("|") + 1);

					if ("".equals(nextAufruf)) {
						delete = true;
					} else {
						nextStatus = Integer.parseInt(nextAufruf);

						if (nextStatus + 100000 == statusId) {
							MainFrame
									.sendStatus(messageNumber, 39999,
											"Workflowfeher Endlosschleife");
							log.logWarning("Workflowfeher Endlosschleife "
									+ messageNumber + " NextStatus: "
									+ String.valueOf(nextStatus));
						}
						// A target missing from the current side's list only produces a 39999
						// status and a warning; the jump value is still used for the write.
						if (isStatusInList(String.valueOf(nextStatus)) == false) {
							MainFrame
									.sendStatus(messageNumber, 39999,
											"Workflowfeher Nextstatus nicht gefunden "
													+ String
															.valueOf(nextStatus));
							log
									.logWarning("Workflowfeher Nextstatus nicht gefunden "
											+ messageNumber
											+ " Nextstatus: "
											+ String.valueOf(nextStatus)
											+ " nextStateMachineZusatztext:"
											+ nextStateText);
						}

					}
				}

			} else {

				// No prompt definition: the status name itself is sent as the input text.
				userInput = statusName;

			}
		} catch (Exception e) {
			// The message number, prompt and status id are attached to the crash report only
			// around logException and cleared afterwards, so later reports do not carry these
			// values.
			String logErrorString = "Error in Prestatusclicked" + "\r\n"
					+ "nextStateMachineZusatztext: " + nextStateText + "\r\n"
					+ "nextStateMachineStatusid: "
					+ String.valueOf(statusId);

			log.logDebugException(logErrorString, e);

			Crashlytics.setString("MsgNo", messageNumber);
			Crashlytics.setString("nextStateMachineZusatztext", nextStateText);
			Crashlytics.setString("nextStateMachineStatusid", String
					.valueOf(statusId));

			Crashlytics.logException(e);

			Crashlytics.setString("nextStateMachineZusatztext", null);
			Crashlytics.setString("nextStateMachineStatusid", null);
			Crashlytics.setString("MsgNo", null);

			statusId = 39999;
			userInput = "";

		}
		// Covers prompt branches that fell through without input, e.g. the departure check variant
		// without an id.
		if (userInput == null) {
			userInput = statusName;
		}

		// An input of the form "setstatus:n" replaces the status to write, e.g. "setstatus:12"
		// gives statusId 100012 and an empty input text.
		if (userInput.startsWith("setstatus:")) {

			statusId = Integer.parseInt(userInput
					.substring(10)) + 100000;
			userInput = "";
		}
		// With doUpdate false these calls only count the jobs in the same sequence and write
		// nothing; the count decides whether to ask about all jobs.
		int allJobs = 0;

		if (isAHandling == true) {
			allJobs = updateAllJobsStatus(messageNumber, false,
					statusId, statusName, userInput,
					stateMachineId, nextStatus, statusParam);
		} else {
			allJobs = updateAllJobsStatusDelivery(messageNumber, false,
					statusId, statusName, userInput,
					stateMachineId, nextStatus, statusParam);
		}

		// With more than one job in the sequence, and unless noMultiPrompt is set or the marker
		// checks exclude it, the user chooses between updating all jobs, only this one, or
		// cancelling.
		if (noMultiPrompt == false
				&& allJobs > 1
				&& (nextStateMachineZusatztext.contains("") == false || nextStateMachineZusatztext
						.contains(""))) {

			// Only one workflow dialog is kept open; any earlier one, from this or another
			// instance, is closed first.
			if (currentDialog != null) {
				currentDialog.dismiss();

				currentDialog = null;

			}

			AlertDialog.Builder alert = new AlertDialog.Builder(context);

			// The dialog title is the resource text with the job count inserted.
			alert
					.setTitle(context.getResources().getString(
							R.string.AlleAuftraegeStatiSetzen).replace(
							"",
							String
									.valueOf(allJobs)));

			// Copies for the anonymous listeners. statusId, statusName, userInput and nextStatus
			// are read from the fields at click time instead, so changes made before the click
			// affect what is written.
			final String nextStateMachineZusatztext2 = nextStateMachineZusatztext;
			final boolean isAHandling2 = isAHandling;
			final boolean delete2 = delete;

			// Yes: every job in the sequence gets the same status. When the multiple-jobs marker
			// is present, their ids are joined for the shipment edit screen, e.g. A, B and C give
			// "A','B','C".
			alert.setPositiveButton(R.string.Ja,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							String addressbuffer = "";
							if (hasMultipleJobs(nextStateMachineZusatztext2)) {
								ArrayList<String> jobs = Auftraege
										.getSequenceJobIds(messageNumber,
												isAHandling2, messageType);

								for (String msgNumber : jobs) {

									if (addressbuffer.length() > 0) {
										addressbuffer += "','";
									}
									addressbuffer += msgNumber;
								}

							}

							if (isAHandling2) {
								updateAllJobsStatus(messageNumber, true,
										statusId, statusName, userInput,
										stateMachineId, nextStatus, statusParam);
							} else {
								updateAllJobsStatusDelivery(messageNumber,
										true, statusId, statusName, userInput,
										stateMachineId, nextStatus, statusParam);
							}

							// Runs after the database writes, so the queued status messages are
							// already stored.
							MessageSender.send("", 3);
							refresh(nextStateMachineZusatztext2);
							openShipmentEdit(nextStateMachineZusatztext2,
									addressbuffer);

							// The sequence is read again after the updates, and each job in it is
							// deleted.
							if (delete2) {

								ArrayList<String> jobs = Auftraege
										.getSequenceJobIds(messageNumber,
												isAHandling2, messageType);

								for (String msgNumber : jobs) {

									log
											.logDebug("Lösche Auftrag, Goto 'Stop' :"
													+ msgNumber);

									MainFrame.deleteAuftrag(msgNumber, true);
								}

							}

						}

					});

			// No: only this job is written; the shipment screen gets just this message number.
			alert.setNegativeButton(R.string.Nein,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							updateStatemachineStatus(statusId, statusName,
									messageNumber, userInput, stateMachineId,
									nextStatus, statusParam);

							MessageSender.send("", 3);

							refresh(nextStateMachineZusatztext2);
							openShipmentEdit(nextStateMachineZusatztext2,
									messageNumber);

						}

					});

			// Cancel writes nothing; userInput stays as collected, so the next click starts from
			// it.
			alert.setNeutralButton(R.string.Abbrechen, null);

			currentDialog = alert.create();

			currentDialog.show();

			currentDialog.getButton(AlertDialog.BUTTON_POSITIVE)
					.setContentDescription("btn_OK");

			currentDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
					.setContentDescription("btn_Nein");

			currentDialog.getButton(AlertDialog.BUTTON_NEUTRAL)
					.setContentDescription("btn_Abbrechen");

		} else {

			// Single-job path: write, send, let refresh run any chained step, open the shipment
			// screen if needed, and delete last so the earlier steps still see the job.
			updateStatemachineStatus(statusId, statusName, messageNumber,
					userInput, stateMachineId, nextStatus, statusParam);

			MessageSender.send("", 3);

			refresh(nextStateMachineZusatztext);
			openShipmentEdit(nextStateMachineZusatztext, messageNumber);

			if (delete) {
				log.logDebug("Lösche Auftrag, Goto 'Stop' :"
						+ messageNumber);

				MainFrame.deleteAuftrag(messageNumber, true);
			}

		}

	}

	/**
	 * Opens the signature screen named after the message number; the marker checks add flags that
	 * require a receiver and signature or show a password field. The result returns under
	 * signRequest.
	 */
	private void startSignature(String nextStateMachineZusatztext) {
			Intent myIntent = new Intent(context, Unterschrift.class);
			myIntent.putExtra("quittungsgeber", true);
			myIntent.putExtra("name", messageNumber + "");

			if (nextStateMachineZusatztext.contains("")) {
				myIntent.putExtra("quittungsgeberneeded", true);
				myIntent.putExtra("unterschriftneeded", true);
			}
			if (nextStateMachineZusatztext.contains(""))
				myIntent.putExtra("quittungsgeberpasswordfield", true);

			((Activity) context).startActivityForResult(myIntent,
					signRequest);

	}

	/**
	 * Starts the workflow dialog for this message and status, with the current status name as its
	 * text.
	 */
	private void startWorkFlow(String nextStateMachineZusatztext) {

		// The step position is the single character at index 5 of the definition, so the
		// definition needs at least six characters and a digit there. Example: for a ten-character
		// definition with "3" at index 5, position is 3 and Args are characters 7 to 9.
		int position = Integer.parseInt(nextStateMachineZusatztext.substring(
				5, 6));

		Intent i = new Intent(GlobalApp.appContext, WorkFlowDialog.class);

		Bundle b = new Bundle();
		b.putString("", messageNumber);
		b.putString("msgno", messageNumber);
		b.putInt("position", position);
		b.putInt("nextStateMachineStatusid", statusId);
		b.putString("", statusName);
		b.putString("Zusatztext", statusName);

		if (nextStateMachineZusatztext.length() > 7) {
			b.putString("Args", nextStateMachineZusatztext.substring(7));
		}

		i.putExtras(b);

		((Activity) context).startActivityForResult(i, 5000);

		// Clearing the prompt stops refresh or a later click from starting the same workflow
		// again.
		nextStateText = "";

	}

	/**
	 * Asks whether a photo should be taken. The message is the text after "|" or status text kind
	 * 4. Both answers lead back to onPreStatusClicked with empty input, either directly or through
	 * the photo screen's result under photoRequest.
	 */
	private void showPhotoDialog(String nextStateMachineZusatztext) {

		String statusline = "";

		if (nextStateText.contains("|")) {

			statusline = nextStateText.substring(nextStateText.indexOf("|") + 1,
					nextStateText.length());
		} else {
			String tmp2 = JobDatabase.getStatusText(statusId, 4);
			if (tmp2 != null && tmp2.length() > 0) {
				statusline = tmp2;
			}
		}

		// Zusatztext prüfen und ggf. anpassen
		boolean allowempty = (nextStateMachineZusatztext.contains(""));
		// Photo is mandatory unless the marker check matches; the flag is passed to the photo
		// screen as "fotopflicht".
		boolean forceFotoonEmpty = (nextStateMachineZusatztext.contains("") == false);

		final boolean skipPhoto = (nextStateMachineZusatztext.contains(""));
		// Orientation is locked while the dialog is up and released again in every button path
		// before leaving.
		FormBuilder.applyOrientation(true, context);

		currentDialog = (new AlertDialog.Builder(context))
				.setMessage(statusline)
				.setPositiveButton(R.string.Ja,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// Input is set before either path, so the re-entry (direct or
								// after the photo result) skips this prompt.
								userInput = "";
								if (skipPhoto != false) {
									onPreStatusClicked();

								} else {

									FormBuilder
											.applyOrientation(false, context);
									Intent myIntent = new Intent(context,
											LkwFoto.class);

									if (allowempty != false)
										myIntent.putExtra("", true);

									myIntent.putExtra("fotopflicht",
											forceFotoonEmpty);
									myIntent.putExtra("messagenummer",
											messageNumber);
									myIntent.putExtra("massfotos", true);
									myIntent.putExtra("statusid", String
											.valueOf(statusId));

									((Activity) context)
											.startActivityForResult(myIntent,
													photoRequest);
								}

							}
						}).setNegativeButton(R.string.Nein,
						new DialogInterface.OnClickListener() {
							// No: the step completes without a photo and with empty input.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								FormBuilder.applyOrientation(false, context);
								userInput = "";
								onPreStatusClicked();

							}
						}).show();
	}

	/**
	 * Lets the user pick an arrival time, written as a formatted date and time. The picker starts
	 * at the current hour, or at the hour and minute of the stored date when that date lies in the
	 * future.
	 */
	private void showArrivalTimePicker() {

		String tmp = nextStateText;
		final String[] parts = tmp.split("\\|");

		final TimePicker myTimePicker = new TimePicker(context);

		// The second argument is true when not in delivery mode.
		Date vazDate = JobDatabase.getVazDate(messageNumber,
				(!(isDeliveryMode)));
		myTimePicker.setIs24HourView(true);
		myTimePicker.setContentDescription("datepicker");

		Calendar c = Calendar.getInstance();
		// Only a future stored date moves the preset; a past or missing date leaves the current
		// time.
		if (vazDate != null && vazDate.getTime() > c.getTimeInMillis()) {
			// Tageszeit nur wenn das vaz nach jetzt ist.
			c.setTime(vazDate);
			myTimePicker.setCurrentMinute(c.get(Calendar.MINUTE));

		}
		myTimePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));

		FormBuilder.applyOrientation(true, context);

		final TimePicker tp = myTimePicker;
		// Not cancelable and without a negative button, so the only way out is OK, which always
		// completes the step.
		currentDialog = (new AlertDialog.Builder(context))
				.setTitle(statusName)
				.setView(myTimePicker)
				.setCancelable(false)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String today = "";

								int start = tp.getCurrentHour();
								int end = tp.getCurrentMinute();

								Calendar now = Calendar.getInstance();
								int minute = now.get(Calendar.MINUTE);
								int hour = now.get(Calendar.HOUR_OF_DAY);

								Calendar calEnd = new GregorianCalendar(now
										.get(Calendar.YEAR), now
										.get(Calendar.MONTH), now
										.get(Calendar.DAY_OF_MONTH), start, end);

								// Times are compared as hour*100+minute. Example: now 14:30 (1430)
								// and picked 09:15 (915) gives 915 < 1430, so the date moves to
								// tomorrow; picking 15:00 keeps today.
								if (((start * 100) + end < (hour * 100)
										+ minute)) {

									calEnd.add(Calendar.DAY_OF_MONTH, 1);

								}

								today = AppUtils.DateFormatter2.format(calEnd.getTime());

								AppUtils.logEvent("Ankunftzeit: " + today);

								userInput = today;
								FormBuilder.applyOrientation(false, context);
								onPreStatusClicked();
							}
						}).show();

	}

	/**
	 * Starts the custom dialog screen. Its definition is the text after "|" or the decoded status
	 * text kind 4, and the text after "@" in the type part is passed as the suggested next status.
	 * onActivityResult reads the saved values and any returned NextStatus.
	 */
	private void startCustomDialog(String nextStateMachineZusatztext) {

		String nextAufruf = "";

		// With no "@", the next status is passed as "", so the custom result leaves nextStatus at
		// 0 unless the screen returns one.
		if (nextStateMachineZusatztext.contains("@")) {

			nextAufruf = nextStateMachineZusatztext.substring(nextStateMachineZusatztext
					.indexOf("@") + 1);
		}

		String dialogRaw = "";

		if (nextStateText.contains("|")) {

			dialogRaw = nextStateText.substring(nextStateText.indexOf("|") + 1);

		} else {

			dialogRaw = MessageSender.decodeField(JobDatabase.getStatusText(statusId, 4));

		}

		final String[] parts = dialogRaw.split("\\|");

		Intent myIntent = new Intent(context, customdialog.class);
		myIntent.putExtra("dialog", dialogRaw);
		myIntent.putExtra("MessageNummer", messageNumber);
		myIntent.putExtra("NextStatus", nextAufruf);
		((Activity) context).startActivityForResult(myIntent,
				customRequest);
	}

	/**
	 * Shows a list of choices built from "titleId|id@next#id@next". The title is status text kind
	 * 4 of titleId, and each item is labelled with status text kind 1 of its id. Example:
	 * "7|12@3#15@4" gives two items, 12 then 15, with next values "3" and "4".
	 */
	private void showChoiceDialog(String nextStateMachineZusatztext) {

		String staMaText = "";

		if (nextStateText.contains("|")) {

			staMaText = nextStateText.substring(nextStateText.indexOf("|") + 1);
		} else {

			// The stored status text uses "&" and "^" where the inline form uses "#" and "|", so
			// they are converted before the same parse.
			String tmp2 = JobDatabase.getStatusText(statusId, 4);
			tmp2 = tmp2.replace("&", "#").replace("^", "|");
			if (tmp2 != null && tmp2.length() > 0) {
				staMaText = tmp2;
			}
		}

		// At least two "|" parts are needed; parts[0] must be numeric, as must the first "@" part
		// of every line.
		final String[] parts = staMaText.split("\\|");
		String message = JobDatabase.getStatusText(Integer.parseInt(parts[0]), 4);

		String status = parts[1];
		String[] lines = status.split("#");

		final RangeValue[] lineElements = new RangeValue[lines.length];

		CharSequence[] items = new CharSequence[lines.length];

		int i = 0;
		for (String line : lines) {

			String name = "";
			String value = "";
			String nextAufruf = "";

			String[] parts2 = line.split("\\@");
			if (parts2.length > 0) {
				value = parts2[0];
				int nextId = Integer.parseInt(parts2[0]);
				name = JobDatabase.getStatusText(nextId, 1);

			}

			if (parts2.length > 1) {
				nextAufruf = parts2[1];

			}

			// A next target not found on the current side is reported with status 39999 and
			// replaced by "0", which the click handler turns into nextStatus 0.
			if (isStatusInList(nextAufruf) == false) {
				MainFrame
						.sendStatus(messageNumber, 39999,
								"Workflowfeher Nextstatus nicht gefunden "
										+ nextAufruf);
				log.logWarning("Workflowfeher Nextstatus nicht gefunden "
						+ messageNumber + " Nextstatus: " + nextAufruf
						+ " messagezusatz:" + staMaText);
				nextAufruf = "0";

			}

			// start holds the label and end holds the next target; the click handler reads these
			// two values back.
			lineElements[i] = (new RangeValue(name, "", value, nextAufruf));
			items[i] = name;
			i++;
		}

		AlertDialog.Builder whatdialog = new AlertDialog.Builder(context);
		whatdialog.setTitle(message);

		whatdialog.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The choice becomes userInput. The end value either sets statusParam, or sets a
				// jump with the prompt cleared, or is taken as the plain next status; then the
				// step is re-entered.
				if (currentDialog != null) {
					currentDialog.dismiss();
					currentDialog = null;
				}

				RangeValue result = lineElements[which];
				userInput = result.getStart() + "";

				String nextStatemachineID = result.getEnd();

				if (nextStatemachineID.startsWith("")) {
					statusParam = Integer.parseInt(nextStatemachineID
							.substring(1));
					nextStatus = 0;
				} else if (nextStatemachineID.startsWith("")) {
					nextStateText = "";
					nextStatus = Integer.parseInt(nextStatemachineID
							.substring(1));

				} else {
					nextStatus = Integer.parseInt(nextStatemachineID);
				}

				onPreStatusClicked();
			}

		});

		currentDialog = whatdialog.create();

		currentDialog.show();

	}

	/**
	 * True when the target, as a raw or offset id, is in the current side's id list. Ids below
	 * 100000 get the offset, e.g. "5" is checked as 100005. The arrays for the current side must
	 * be loaded.
	 */
	private boolean isStatusInList(String nextAufruf) {

		if (nextAufruf.startsWith("")) {

			return true;
		}

		if (nextAufruf.startsWith("")) {
			nextAufruf = nextAufruf.substring(1);
		}

		// A non-numeric target throws here; callers in onPreStatusClicked end up in its error
		// handling.
		Integer id = Integer.parseInt(nextAufruf);

		if (id.intValue() < 100000) {

			id = (100000 + id.intValue());

		}

		// Same side selection as resolveStatus.
		if (messageType == 10 || (messageType == 30 && isDeliveryMode == false)) {

			for (int i : aStatusIds) {
				if (i == id.intValue())
					return true;
			}
		} else {

			for (int i : eStatusIds) {
				if (i == id.intValue())
					return true;
			}
		}

		return false;
	}

	/**
	 * Spinner prompt built from "message|name@id@next#...". When an id is given, the label becomes
	 * status text kind 1 of that id. OK writes the selection's text to userInput and sets
	 * nextStatus from its next part, or 0 if that part is empty.
	 */
	private void showSpinnerDialog(String nextStateMachineZusatztext) {

		String staMaText = "";

		if (nextStateText.contains("|")) {

			staMaText = nextStateText.substring(nextStateText.indexOf("|") + 1);
		} else {

			String tmp2 = JobDatabase.getStatusText(statusId, 4);

			tmp2 = tmp2.replace("&", "#").replace("^", "|");

			if (tmp2 != null && tmp2.length() > 0) {
				staMaText = tmp2;
			}
		}

		// At least two "|" parts are required: the message and the item list.
		final String[] parts = staMaText.split("\\|");
		String message = parts[0];

		String status = parts[1];
		String[] lines = status.split("#");

		final RangeValue[] lineElements = new RangeValue[lines.length];

		int i = 0;
		for (String line : lines) {

			String name = "";
			String value = "";
			String nextAufruf = "";

			String[] parts2 = line.split("\\@");
			if (parts2.length > 0) {
				name = parts2[0];

			}
			// The second "@" part is kept as the value even when empty; only a non-empty id
			// replaces the label with the status text.
			if (parts2.length > 1) {
				value = parts2[1];
				if (parts2[1].length() > 0) {
					int nextId = Integer.parseInt(parts2[1]);
					name = JobDatabase.getStatusText(nextId, 1);
				}

			}

			if (parts2.length > 2) {
				nextAufruf = parts2[2];

			}

			lineElements[i] = (new RangeValue(name, "", value, nextAufruf));
			i++;
		}

		final Spinner mySpinner = new Spinner(context);
		ArrayAdapter<RangeValue> spinnerArrayAdapter = new ArrayAdapter<RangeValue>(
				context, android.R.layout.simple_spinner_item, lineElements);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpinner.setAdapter(spinnerArrayAdapter);
		mySpinner.setContentDescription("");

		FormBuilder.applyOrientation(true, context);
		final Spinner spinner = mySpinner;
		currentDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.Zusatztext))
				.setMessage(message)
				.setView(mySpinner)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								RangeValue valueText = (RangeValue) spinner
										.getSelectedItem();
								// The adapter's text for the item is what is sent as input.
								userInput = valueText.toString();
								FormBuilder.applyOrientation(false, context);

								if (currentDialog != null)
									currentDialog.dismiss();

								if (valueText.getEnd() != null
										&& valueText.getEnd().length() > 0) {
									log.logDebug("NextStatus Clicked: "
											+ valueText.getEnd());

									nextStatus = Integer.parseInt(valueText
											.getEnd());

								} else {
									nextStatus = 0;
								}
								onPreStatusClicked();

							}
						})
				.setNegativeButton(R.string.Abbrechen,
						new DialogInterface.OnClickListener() {
							// Cancel re-enters onPreStatusClicked without setting userInput.
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Abbruch
								FormBuilder.applyOrientation(false, context);
								onPreStatusClicked();
								currentDialog.dismiss();

							}
						}).show();
	}

	/**
	 * Spinner prompt whose items can require one of several Wi-Fi networks to be present. Lines
	 * look like "name@ssid1@ssid2". With the abort marker, no network means the step stays open;
	 * without it, the user may continue anyway.
	 */
	private void showWifiDialog(String nextStateMachineZusatztext) {

		boolean abbruch = (nextStateMachineZusatztext.contains(""));
		String staMaText = "";

		if (nextStateText.contains("|")) {
			staMaText = nextStateText.substring(nextStateText.indexOf("|") + 1);
		} else {

			String tmp2 = JobDatabase.getStatusText(statusId, 4);

			tmp2 = tmp2.replace("&", "#").replace("^", "|");

			if (tmp2 != null && tmp2.length() > 0) {
				staMaText = tmp2;
			}
		}

		// Same "message|item#item" layout as the spinner prompt, with the same database text
		// conversion.
		final String[] parts = staMaText.split("\\|");
		String message = parts[0];

		String status = parts[1];
		String[] lines = status.split("#");

		final TaggedValue[] lineElements = new TaggedValue[lines.length];

		int i = 0;
		for (String line : lines) {

			String name = line;
			String value = null;


			// The value keeps its leading "@": "Scale@NetA@NetB" gives name "Scale" and value
			// "@NetA@NetB", which splits into "", "NetA" and "NetB".
			if (name.indexOf("@") > - 1) {
				value = name.substring(name.indexOf("@"));
				name = name.substring(0, name.indexOf("@"));
			}


			lineElements[i] = (new TaggedValue(name, value));
			i++;
		}

		final Spinner mySpinner = new Spinner(context);
		ArrayAdapter<TaggedValue> spinnerArrayAdapter = new ArrayAdapter<TaggedValue>(
				context, android.R.layout.simple_spinner_item, lineElements);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mySpinner.setAdapter(spinnerArrayAdapter);
		mySpinner.setContentDescription("");

		FormBuilder.applyOrientation(true, context);
		final Spinner spinner = mySpinner;

		final boolean abbruchParam = abbruch;

		currentDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.Zusatztext))
				.setMessage(message)
				.setView(mySpinner)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								boolean ok = true;

								TaggedValue valueText = (TaggedValue) spinner
										.getSelectedItem();



								// A value longer than one character means at least one network is
								// named; a bare "@" or no value skips the check.
								if (valueText.getValue() != null && valueText.getValue().length() > 1) {

									String[] ssids = valueText.getValue().split("@");

									log.logDebug("WifiCheck:" + valueText.getValue());

									// The empty first part is skipped; the first available network
									// sets ok and ends the loop, and an unavailable one clears ok
									// only until a later one is found.
									if (ssids.length > 0) {
										// ok, sobald eines der WLANs gefunden wird
										for (String ssid : ssids
											) {
											if (ssid.length() > 0)
												if (AppUtils.isWifiAvailable(ssid) == false)
													ok = false;
												else {
													log.logDebug("WLan gefunden!:" + ssid);
													ok = true;
													break;
												}
										}

									}

									if (ok == false) {

										// Without the abort marker the info dialog asks whether to
										// continue: OK completes the step with the selection,
										// cancel re-enters without input.
										if (abbruchParam == false) {
											infoDialog = new AlertDialog.Builder(context)
													.setTitle(R.string.Information)
													.setCancelable(false)
													.setPositiveButton(R.string.OK,
														new DialogInterface.OnClickListener() {
															public void onClick(DialogInterface dialog, int whichButton) {
																userInput = spinner.getSelectedItem().toString();
																FormBuilder.applyOrientation(false, context);
																onPreStatusClicked();
															}
														})
													.setNegativeButton(R.string.Abbrechen,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																FormBuilder.applyOrientation(false, context);
																onPreStatusClicked();
															}
														})
													.setMessage(
														R.string.SollWiegungGestartetwerden)
													.show();
										} else {
											// With the abort marker only an information message is
											// shown; userInput stays unchanged and no status is
											// written from this path.
											infoDialog = new AlertDialog.Builder(context)
													.setTitle(R.string.Information)
													.setCancelable(false)
													.setPositiveButton(R.string.OK, null)
													.setMessage(
														R.string.WiegungNichtMoeglich)
													.show();
										}


									}

								}

								// The step is completed directly only when a named network was
								// found or none was required.
								if (ok == true) {
									userInput = spinner.getSelectedItem().toString();
									FormBuilder.applyOrientation(false, context);

									if (currentDialog != null)
										currentDialog.dismiss();


									onPreStatusClicked();
								}
							}
						})
				.setNegativeButton(R.string.Abbrechen,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int whichButton) {
								// Abbruch
								FormBuilder.applyOrientation(false, context);
								onPreStatusClicked();
								currentDialog.dismiss();
							}
						}).show();
	}


	/**
	 * Free-text prompt whose message is the text after "|" or status text kind 4; the marker check
	 * switches the keyboard to numbers. OK sends the text as input with no jump; cancel only
	 * releases the orientation and leaves the step open.
	 */
	private void showInputDialog(String nextStateMachineZusatztext) {

		String statusline = "";

		if (nextStateText.contains("|")) {
			statusline = nextStateText.substring(nextStateText.indexOf("|") + 1);
		} else {

			String tmp2 = JobDatabase.getStatusText(statusId, 4);
			if (tmp2 != null && tmp2.length() > 0) {
				statusline = tmp2;
			}
		}

		final EditText txtUserInput = new EditText(context);

		txtUserInput.setContentDescription("");

		if (nextStateMachineZusatztext.contains("")) {

			txtUserInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		}

		FormBuilder.applyOrientation(true, context);

		currentDialog = new AlertDialog.Builder(context)
				.setTitle(context.getResources().getString(R.string.Zusatztext))
				.setMessage(statusline).setView(txtUserInput)
				.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								// An empty text is passed on as is; onPreStatusClicked then shows
								// the prompt again only if the required-marker is present.
								userInput = txtUserInput.getText().toString();
								FormBuilder.applyOrientation(false, context);

								nextStatus = 0;
								onPreStatusClicked();

							}
						})
				.setNegativeButton(R.string.Abbrechen,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Abbruch
								FormBuilder.applyOrientation(false, context);

							}
						}).show();

		
	}

	/**
	 * Runs after each status write. When the marker check matches, the next step is resolved from
	 * the updated database state and started at once with fresh input, which chains steps
	 * together.
	 */
	public void refresh(String nextStateMachineZusatztext) {

		if (nextStateMachineZusatztext != null
				&& nextStateMachineZusatztext.contains("")) {
			resolveStatusFromFields();
			// Reset so the chained step prompts for its own input instead of reusing the previous
			// step's.
			userInput = null;

			onPreStatusClicked();
		}

	}

	/**
	 * Marker check that decides whether the shipment edit screen is opened and whether job ids are
	 * collected.
	 */
	boolean hasMultipleJobs(String nextStateMachineZusatztext) {

		boolean result = false;

		if (nextStateMachineZusatztext != null
				&& nextStateMachineZusatztext.contains("")) {

			result = true;
		}

		return result;
	}

	/**
	 * Opens the shipment edit screen for one message number or a "','"-joined list of them, but
	 * only when the multiple-jobs marker is present.
	 */
	public void openShipmentEdit(String nextStateMachineZusatztext,
			String addressbuffer) {

		if (hasMultipleJobs(nextStateMachineZusatztext)) {

			// Clears the listener singleton's status helper before the screen starts.
			AisListener.getInstance().statusHelper = null;

			// Maske anzeigen
			Intent myIntent = new Intent(context, Sendungsbearbeitung.class);
			myIntent.putExtra("", addressbuffer);
			myIntent.putExtra("msgno", addressbuffer);
			context.startActivity(myIntent);

		}
	}

	/**
	 * Returns the index of the pickup step due next: 0 if no status is stored yet, the index after
	 * the stored status, -1 when the list is finished or nextstatus is -1, and -2 when nothing
	 * matches or the row is missing. The configured set is used only for jobs with no workflow
	 * data at all.
	 */
	static int findAStateIndex(String msgNumber, int sId) {

		ConfigSet configSet = ConfigSet.forKey(sId);
		boolean foundResult;
		// True when any of the four workflow columns has text; only then, or with a filled
		// a_vorstatus, is the comma list used.
		foundResult = hasPreStatus(msgNumber);

		QueryResult cr = JobDatabase.queryRaw("select statemachineStatusId, a_vorstatus, nextstatus from job where messagenummer = ?",
				new String[] { msgNumber });

		try {
			if (cr.moveToFirst()) {

				int statusid = cr.getIntAt(0);
				String vorstatus = cr.getStringAt(1);
				int nextStatus = cr.getIntAt(2);

				if (foundResult == false
						&& (vorstatus == null || vorstatus.length() <= 0)) {
					if (configSet.intValues == null) {
						return -1;
					}

					// A stored status of 0 means nothing has been done yet, so the first entry is
					// due.
					if (statusid == 0 && configSet.intValues.size() > 0)
						return 0;

					int i = 0;
					for (i = 0; i < configSet.intValues.size(); i++) {

						if (configSet.intValues.get(i).intValue() == statusid) {
							int newIndex = i + 1;

							if (newIndex < configSet.intValues.size()) {
								return (newIndex);
							}

							return -1;

						}
					}

					return -2;

				} else {

					// A job with workflow data on another column but an empty pickup list counts
					// as finished on this side.
					if (vorstatus == null || vorstatus.length() == 0) {
						return -1;
					}

					String[] statusparts = vorstatus.split("\\,");

					if (statusid == 0 && statusparts.length > 0)
						return 0;

					for (int i = 0; i < statusparts.length; i++) {
						String statusnumber = statusparts[i];

						// Each entry is reduced to its number, e.g. "7|text" and "7@2" both give
						// "7"; only a separator after position 0 counts.
						int pos = statusnumber.indexOf("|");
						if (pos > 0)
							statusnumber = statusnumber.substring(0, pos);
						pos = statusnumber.indexOf("@");
						if (pos > 0)
							statusnumber = statusnumber.substring(0, pos);

						// A stored jump target wins over list order: the index of the entry equal
						// to it is returned, -1 means stop, and a target absent from the list
						// falls through to -2.
						if (nextStatus != 0) {
							if (nextStatus == -1) {
								log.logDebug("fertig wegen NextStatus");

								return -1;
							}

							if (Integer.valueOf(statusnumber).intValue() == nextStatus) {
								log.logDebug("GetNextStatus from NextStatus: "
										+ statusnumber);

								return i;
							}
						} else if (Integer.valueOf(statusnumber).intValue()
								+ 100000 == statusid) {
							// Entries are raw numbers while the stored id carries the offset.
							// Example: list "5,7,9" with stored 100007 matches at index 1 and
							// returns 2; with stored 100009 it returns -1.
							int newpost = i + 1;
							if (newpost < statusparts.length)
								return newpost;


							log.logDebug("fertig");
							return -1;
						}

					}
				}

			}
		} finally {
			// Runs for every return inside the try, so the early returns do not leave the result
			// set open.
			cr.close();
		}
		return -2;

	}

	/**
	 * Delivery mirror of findAStateIndex: it reads e_vorstatus and the configured intIds, with the
	 * same return values.
	 */
	static int findEStateIndex(String msgNumber, int sId) {

		boolean foundResult;
		foundResult = hasPreStatus(msgNumber);
		ConfigSet configSet = ConfigSet.forKey(sId);

		QueryResult cr = JobDatabase
				.queryRaw("select statemachineStatusId, e_vorstatus, nextstatus  from job where messagenummer = ?",
								new String[] { msgNumber });

		try {
			if (cr.moveToFirst()) {

				int statusid = cr.getIntAt(0);
				String vorstatus = cr.getStringAt(1);
				int nextStatus = cr.getIntAt(2);

				if (foundResult == false
						&& (vorstatus == null || vorstatus.length() <= 0)) {
					if (configSet.intIds == null) {
						return -1;
					}

					if (statusid == 0 && configSet.intIds.size() > 0)
						return 0;

					int i = 0;
					for (i = 0; i < configSet.intIds.size(); i++) {

						if (configSet.intIds.get(i).intValue() == statusid) {
							int newIndex = i + 1;

							if (newIndex < configSet.intIds.size()) {
								return (newIndex);
							}

							return -1;
						}
					}

					return -2;

				} else {

					if (vorstatus == null || vorstatus.length() == 0) {
						return -1;
					}

					String[] statusparts = vorstatus.split("\\,");

					if (statusid == 0 && statusparts.length > 0)
						return 0;

					for (int i = 0; i < statusparts.length; i++) {
						String statusnumber = statusparts[i];

						int pos = statusnumber.indexOf("|");
						if (pos > 0)
							statusnumber = statusnumber.substring(0, pos);
						pos = statusnumber.indexOf("@");

						if (pos > 0)
							statusnumber = statusnumber.substring(0, pos);

						if (nextStatus != 0) {
							if (nextStatus == -1) {
								log.logDebug("fertig wegen NextStatus");

								return -1;
							}

							if (Integer.valueOf(statusnumber).intValue() == nextStatus) {
								log.logDebug("GetNextStatus from NextStatus: "
										+ statusnumber);

								return i;
							}
						} else if (Integer.valueOf(statusnumber).intValue()
								+ 100000 == statusid) {
							int newpost = i + 1;

							if (newpost < statusparts.length) {

								return newpost;
							}

							log.logDebug("fertig");
							return -1;
						}

					}
				}

			}
		} finally {
			cr.close();

		}

		return -2;

	}

	/**
	 * Writes one job's new status, end dialog and jump target, sends the status with the input
	 * text, and then checks whether the job has finished its list. It returns true only when that
	 * check closes the job: a finished pickup sets the picked-up state, a finished delivery saves
	 * the address and deletes the job.
	 */
	public static boolean updateStatemachineStatus(int nextStateMachineStatusid,
			String statusName, String messageNumber, String userInput,
			int stateMachineId, int nextStatus, int statusParam) {

		// true, wenn der Auftrag dadurch abgeschlossen wurde
		boolean foundNextStatemachineStatus = false;

		int newStatus = 0;

		// A jump to the status being written is dropped, e.g. id 100012 with nextStatus 12 stores
		// 0.
		if (nextStateMachineStatusid == nextStatus + 100000) {
			nextStatus = 0;

		}

		// An end dialog forces nextstatus -1, which makes the next find*StateIndex call report the
		// side as finished.
		if (statusParam > 0) {
			newStatus = -1;

		} else {
			newStatus = nextStatus;

		}

		log.logDebug("UpdateStatemachineStatus " + messageNumber + " "
				+ "statemachineStatusId: "
				+ String.valueOf(nextStateMachineStatusid) + " " + "NextStatus:"
				+ String.valueOf(nextStatus) + " " + "InsertedNextStatus:"
				+ String.valueOf(newStatus) + " " + "EndDialog:"
				+ String.valueOf(statusParam));

		JobDatabase
				.execSqlWithArgs("update job set statemachineStatusId = ?, nextstatus= ?, enddialog=? where MessageNummer=?",
						new Object[] { Integer.valueOf(nextStateMachineStatusid),
								Integer.valueOf(newStatus), Integer.valueOf(statusParam),
								messageNumber });

		// Sent after the row update, so the queued message and the stored state agree.
		MainFrame
				.sendStatus(messageNumber, nextStateMachineStatusid, userInput);

		// Pause input "PAUSE:...|x" stores the text after the first "|"; a failure there is only
		// reported and does not stop the update.
		if (userInput != null && userInput.startsWith("PAUSE:")) {
			try {
				JobDatabase.execSqlWithArgs("update job set pause = ? where Messagenummer=?",
						new Object[] { userInput.substring(userInput.indexOf("|") + 1),
								messageNumber });
			} catch (Exception e) {
				Crashlytics.logException(e);
			}
		}

		// Read again after the write so the finished check sees the new status; the column indexes
		// below depend on the order of Auftraege.jobColumns.
		QueryResult cr = JobDatabase.queryTableFull("job", Auftraege.jobColumns,
				"MessageNummer = ?", new String[] { messageNumber }, null, null,
				"AName");

		if (cr.moveToNext()) {

			int typ = cr.getIntAt(9);
			boolean added = cr.getIntAt(28) > 0;

			Object[] os = new Object[6];

			fillStatusArrays(cr, os);

			int[] aStatusIds = (int[]) os[0];
			int[] eStatusIds = (int[]) os[1];
			String aExtraTexts = cr.getStringAt(37);
			String eExtraTexts = cr.getStringAt(38);

			// The mapped type picks the side to check; other values skip the finished check and
			// return false.
			int checktype = JobDatabase.mapTypForEntladung(typ, added);

			// The finish check runs only when the pickup list exists and column 37 is null.
			if (checktype == 10 && aStatusIds != null && aStatusIds.length > 0
					&& aExtraTexts == null) {

				int nextStateId = StatusHandler.findAStateIndex(messageNumber,
						stateMachineId);
				if (nextStateId == -1 || nextStatus == -1) {

					Auftraege.setAbgeholtStatus((typ == 30), messageNumber,
							true, 30115);

					foundNextStatemachineStatus = true;
				}

			} else if (checktype == 20 && eStatusIds != null
					&& eStatusIds.length > 0 && eExtraTexts == null) {

				int nextStateId = StatusHandler.findEStateIndex(messageNumber,
						stateMachineId);
				// Delivery finish: the job's address is saved as the last address before the job
				// is deleted.
				if (nextStateId == -1 || nextStatus == -1) {


					QueryResult cr2 = JobDatabase
							.queryRaw("select EName, EStrasse, EPLZ, EOrt from job where MessageNummer = ?",
									new String[] { messageNumber });
					if (cr2.moveToNext()) {
						String name = cr2.getStringAt(0);
						String address2 = cr2.getStringAt(1);
						String plz = cr2.getStringAt(2);
						String ort = cr2.getStringAt(3);

						AppSettings.getInstance().saveLastAddress(name, address2,
								plz, ort, messageNumber);
					}
					cr2.close();

					MainFrame.deleteAuftrag(messageNumber, true);

					foundNextStatemachineStatus = true;
				}

			}

		}

		cr.close();

		return foundNextStatemachineStatus;
	}

	/**
	 * Parses the comma-separated pickup (column 35) and delivery (column 36) lists into six arrays
	 * and stores them in outObjects slots 0 to 5. An empty column leaves its slots null, and a
	 * non-numeric id throws.
	 */
	public static void fillStatusArrays(QueryResult cr,
			Object[] outObjects) {
		int[] aStatusIds = null;
		int[] aEndDialogs = null;
		int[] eStatusIds = null;
		int[] eEndDialogs = null;
		String[] aExtraTexts = null;
		String[] eExtraTexts = null;

		// Column 10 gives the message number used only in the parse warnings.
		String aStatus = cr.getStringAt(35);

		String eStatus = cr.getStringAt(36);

		String msgNo = cr.getStringAt(10);

		if (aStatus != null && aStatus.length() > 0) {
			String[] parts1 = aStatus.split("\\,");
			aStatusIds = new int[parts1.length];
			aExtraTexts = new String[parts1.length];
			aEndDialogs = new int[parts1.length];
			eEndDialogs = new int[parts1.length];

			for (int i = 0; i < parts1.length; i++) {
				String statensid = parts1[i];

				int enddialog = 0;
				// Entry forms: "12@3" gives id 100012 and end dialog 3; "12|abc" gives text "abc";
				// in "12|a@b" the "@" lies inside the text, so no end dialog is read.
				int pos = statensid.indexOf("@");
				int pos1 = statensid.indexOf("|");
				if (pos > 0) {
					if (!(pos1 > -1 && pos1 < pos)) {
						String endString1 = statensid.substring(pos + 1);
						// A non-numeric end part, e.g. "12@3|x" whose end part is "3|x", sends
						// status 39999, keeps end dialog 0 and cuts the entry back to "12", so its
						// text is dropped.
						if (AppUtils.isNumeric(endString1)) {
							enddialog = Integer.parseInt(endString1);
						} else {
							enddialog = 0;
							MainFrame.sendStatus(msgNo, 39999,
									"Workflowfeher Parse Enddialog");
							log.logWarning("Workflowfeher Parse Enddialog "
									+ msgNo + " Enddialog: '" + endString1
									+ "" + statensid);

						}

						statensid = statensid.substring(0, pos);
					}

				}

				// The text is cut from the original entry at the position found in the reduced
				// one; both start with the same characters, so the offset matches.
				pos = statensid.indexOf("|");
				if (pos > 0) {
					statensid = statensid.substring(0, pos);
					aExtraTexts[i] = parts1[i].substring(pos + 1);
				} else {
					aExtraTexts[i] = "";
				}

				// Every stored id gets the 100000 offset that the statemachineStatusId column also
				// carries.
				aStatusIds[i] = Integer.valueOf(statensid).intValue() + 100000;
				aEndDialogs[i] = enddialog;

			}

		}

		// Same parsing for the delivery list; when it is present, its end-dialog array replaces
		// the one allocated in the pickup branch.
		if (eStatus != null && eStatus.length() > 0) {
			String[] parts1 = eStatus.split("\\,");
			eStatusIds = new int[parts1.length];
			eEndDialogs = new int[parts1.length];
			eExtraTexts = new String[parts1.length];

			for (int i = 0; i < parts1.length; i++) {
				String statensid = parts1[i];
				int enddialog = 0;
				int pos = statensid.indexOf("@");
				int pos1 = statensid.indexOf("|");
				if (pos > 0) {
					if (!(pos1 > -1 && pos1 < pos)) {
						String endString1 = statensid.substring(pos + 1);
						if (AppUtils.isNumeric(endString1)) {
							enddialog = Integer.parseInt(endString1);
						} else {
							enddialog = 0;
							log.logWarning("Workflowfeher Parse Enddialog "
									+ msgNo + " Enddialog: '" + endString1
									+ "" + statensid);
							MainFrame.sendStatus(msgNo, 39999,
									"Workflowfeher Parse Enddialog");
						}

						statensid = statensid.substring(0, pos);
					}

				}

				pos = statensid.indexOf("|");
				if (pos > 0) {

					statensid = statensid.substring(0, pos);
					eExtraTexts[i] = parts1[i].substring(pos + 1);
				} else {
					eExtraTexts[i] = "";
				}

				eStatusIds[i] = Integer.valueOf(statensid).intValue() + 100000;
				eEndDialogs[i] = enddialog;

			}

		}

		// The slot order is the contract with loadStatusText and updateStatemachineStatus.
		outObjects[0] = aStatusIds;
		outObjects[1] = eStatusIds;
		outObjects[2] = aExtraTexts;
		outObjects[3] = eExtraTexts;
		outObjects[4] = aEndDialogs;
		outObjects[5] = eEndDialogs;

	}

	/**
	 * True for either pickup completion text that resolveStatus returns when the pickup side has
	 * no step left.
	 */
	public static boolean isPickedUpStatus(String nextStateText2) {
		return nextStateText2
				.equals(AppSettings.getInstance().getText(R.string.Abgeholt,
						"abgeholt"))
				|| nextStateText2
						.equals(AppSettings.getInstance().getText(
								R.string.AbschliessenAbholung,
								"AbschliessenAbholung"));
	}

	/**
	 * True for either delivery completion text that resolveStatus returns when the delivery side
	 * has no step left.
	 */
	public static boolean isDeliveredStatus(String nextStateText2) {

		return nextStateText2
				.equals(AppSettings.getInstance().getText(R.string.Zugestellt,
						"zugestellt"))
				|| nextStateText2
						.equals(AppSettings.getInstance().getText(
								R.string.AbschliessenZustellung,
								"AbschliessenZustellung"));
	}

	/**
	 * Routes results of the screens started by the prompt branches. Each handled code sets
	 * userInput, and the custom code also sets nextStatus, before re-entering onPreStatusClicked;
	 * unknown codes are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The "name" extra identifies the signature store. A stored signature gives empty input
		// plus the receiver name; without one, the input becomes "" only when the result lacks the
		// marker extra.
		if (requestCode == signRequest) {

			String value = (String) data.getExtras().get("name");
			if (new SignatureStore(value).getSignature() != null) {

				userInput = "";

				Bundle extras = data.getExtras();
				receiver = (String) extras.getString("quittungsgeber");
			}

			else if (data.hasExtra("") == false) {
				userInput = "";
			}

			onPreStatusClicked();

			return;
		}

		// The pause screen's "pause" extra becomes the input text.
		if (requestCode == pauseRequest) {
			userInput = "" + data.getExtras().getString("pause");
			onPreStatusClicked();

			return;

		}

		// The photo step completes with empty input whatever the screen returned.
		if (requestCode == photoRequest) {
			userInput = "";
			onPreStatusClicked();

			return;

		}
		// The input is whatever the custom dialog saved; a non-empty "NextStatus" extra must be
		// numeric.
		if (requestCode == customRequest) {

			userInput = "" + customdialog.readSavedValues(context);

			if (data.getExtras() != null
					&& data.getExtras().containsKey("NextStatus")
					&& data.getExtras().getString("NextStatus").length() > 0) {

				nextStatus = Integer.parseInt(data.getExtras().getString(
						"NextStatus"));
			} else {
				nextStatus = 0;
			}

			onPreStatusClicked();

			return;

		}
		// Both departure-check variants complete with empty input.
		if (requestCode == 5050 || requestCode == 5051) {
			userInput = "";
			onPreStatusClicked();

			return;

		}

	}

	/**
	 * True when any of the four workflow columns of the job is non-empty; false for a missing row.
	 */
	public static boolean hasPreStatus(String msgNumber) {

		boolean foundNextStatemachineStatus = false;
		QueryResult cr = null;
		try {
			String sql = "select a_vorstatus, e_vorstatus, a_workflow, e_workflow from job  where MessageNummer=?";

			cr = JobDatabase.queryRaw(sql, new String[] { msgNumber });

			if (cr.moveToNext()) {

				for (int i = 0; i < cr.getColumnCount(); i++) {
					String value = cr.getStringAt(i);

					if (value != null && value.length() > 0) {
						foundNextStatemachineStatus = true;
						break;
					}
				}

			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}

		return foundNextStatemachineStatus;
	}

	/**
	 * Checks only the type part of the previous step's definition, the text before the first "|".
	 */
	public boolean previousStatusContains(String string) {

		if (previousText == null || previousText.length() == 0)
			return false;

		String actualText = previousText;
		if (actualText.contains("|"))
			actualText = actualText.substring(0, actualText.indexOf("|"));

		return actualText.contains(string);

	}

	/**
	 * Returns how many jobs are in this job's pickup sequence. Only with doUpdate and more than
	 * one job does it write the same status to each; with a single job it writes nothing, which
	 * leaves the write to the caller's single-job path.
	 */
	public static int updateAllJobsStatus(String messageNumber, boolean doUpdate,
			int statusId, String actualStatusText, String userInput,
			int stateMachineId, int nextStatus, int statusParam) {

		ArrayList<String> jobnumbers;

		int allJobs = 0;

		// The job type comes from the database, not from this instance's messageType.
		jobnumbers = Auftraege.getSequenceJobIds(messageNumber, true,
				JobDatabase.getJobTyp(messageNumber));
		allJobs = jobnumbers.size();

		if (allJobs > 1 && doUpdate) {
			for (String msgNumber : jobnumbers) {

				updateStatemachineStatus(statusId, actualStatusText,
						msgNumber, userInput, stateMachineId, nextStatus,
						statusParam);
			}

		}
		return allJobs;
	}

	/**
	 * Delivery mirror of updateAllJobsStatus, reading the sequence with the pickup flag set to
	 * false.
	 */
	public static int updateAllJobsStatusDelivery(String messageNumber,
			boolean doUpdate, int statusId, String actualStatusText,
			String userInput, int stateMachineId, int nextStatus,
			int statusParam) {

		ArrayList<String> jobnumbers;

		int allJobs = 0;

		jobnumbers = Auftraege.getSequenceJobIds(messageNumber, false,
				JobDatabase.getJobTyp(messageNumber));
		allJobs = jobnumbers.size();

		if (allJobs > 1 && doUpdate) {
			for (String msgNumber : jobnumbers) {

				updateStatemachineStatus(statusId, actualStatusText,
						msgNumber, userInput, stateMachineId, nextStatus,
						statusParam);
			}

		}
		return allJobs;
	}

}
